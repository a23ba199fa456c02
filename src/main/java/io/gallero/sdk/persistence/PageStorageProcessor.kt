/*
 * Groups the settings that decide how a taken picture becomes a page: turn, scale, size limit and
 * what the contour detector looks for. All fields are read-only and have defaults. DEFAULT
 * therefore gives an unturned, full-size, unlimited page searched over the whole picture.
 */
package io.gallero.sdk.persistence

import android.graphics.RectF
import net.doo.snap.lib.detector.PageAspectRatio
import java.io.Serializable

/**
 * How a taken picture is stored as a page.
 */
class PageStorageProcessor {

    /**
     * @param imageOrientation clockwise degrees the picture is turned by before it is stored.
     * @param imageScale the share of the picture's size that is stored (1 = full size).
     * @param requiredAspectRatios the page shapes the contour detector accepts.
     * @param rectOfInterest the part of the picture (0..1) searched for the page.
     * @param documentImageSizeLimit the size the stored image is kept within.
     */
    class Configuration(
            val imageOrientation: Int = 0,
            val imageScale: Float = 1f,
            val requiredAspectRatios: List<PageAspectRatio> = emptyList(),
            val rectOfInterest: RectF = RectF(0f, 0f, 1f, 1f),
            val documentImageSizeLimit: Size = Size.NO_LIMIT
    ) {
        /**
         * A bounding box in pixels that the stored image is scaled down to fit, keeping its
         * shape; 0 leaves that side free.
         */
        data class Size(val width: Int, val height: Int) : Serializable {
            /**
             * NO_LIMIT has both sides 0, which leaves both sides free.
             */
            companion object {
                @JvmField
                val NO_LIMIT = Size(0, 0)
            }
        }

        /**
         * Static factory for Java callers; it is the same as calling the constructor with every
         * default.
         */
        companion object {
            @JvmStatic
            fun DEFAULT() = Configuration()
        }
    }
}
