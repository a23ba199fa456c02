package io.gallero.sdk.utils

import android.graphics.PointF
import java.util.Collections
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class PolygonHelper {
    companion object {
        /**
         * Returns a full frame polygon with following points:
         *  * (0, 0)&#95;&#95;&#95;&#40;1, 0)
         * &#124;    &#124;
         * &#124;    &#124;
         * &#124;____&#124;
         * (0, 1)    (1, 1)
         */
        @JvmStatic
        fun getFulPolygon(): ArrayList<PointF> = arrayListOf(
            PointF(0f, 0f),
            PointF(1f, 0f),
            PointF(1f, 1f),
            PointF(0f, 1f)
        )

        /**
         * Rotates a given polygon around it's center
         * @param polygon
         * @param rotation a rotation angle. 0 degrees is default and refers no rotation.
         * Can be one of: 0, 90, 180 and 270 degrees.
         */
        @JvmStatic
        fun rotatePolygon(polygon: List<PointF>, rotation: Float = 0f): List<PointF> {
            // The finished list is shifted cyclically by rotation/90 positions, truncated toward
            // zero. At 45 degrees nothing shifts, and at 90 the last point moves to the front.
            val rotated = mutableListOf<PointF>()

            // transform every point of the polygon:
            // fit origin of the coordinate system at the center of polygon instead of left-top
            // rotate the point
            // shift coordinate system back to left-top
            val angle = (rotation * PI / 180).toFloat()
            for (point in polygon) {
                // Coordinates are normalized, so the center is (0.5, 0.5). At 90 degrees cos is
                // about 0 and sin 1, so (0, 0) becomes (1, 0) and (1, 1) becomes (0, 1).
                val x = (point.x - .5f) * cos(angle) + .5f + (.5f - point.y) * sin(angle)
                val y = (point.y - .5f) * cos(angle) + .5f + (point.x - .5f) * sin(angle)
                rotated.add(PointF(x, y))
            }

            // normalize the order of points
            Collections.rotate(rotated, (rotation / 90).toInt())
            return rotated
        }

        /**
         * Approximates a polygon aspect ratio
         */
        @JvmStatic
        fun approximatePolygonAspectRatio(
            polygon: List<PointF>,
            frameWidth: Int,
            frameHeight: Int,
            frameOrientation: Int
        ): Float {
            // Needs at least three points. Width comes from points 0 to 1 and height from points 1
            // to 2. A zero height gives Infinity or NaN rather than an exception.
            @Suppress("MagicNumber")
            val width = (polygon[1].x - polygon[0].x) * frameWidth
            @Suppress("MagicNumber")
            val height = (polygon[2].y - polygon[1].y) * frameHeight
            // At 90 or 270 the ratio is inverted: width 500 and height 1000 give 0.5 at 0 degrees
            // and 2 at 90.
            return if (frameOrientation % 180 == 0) width / height else height / width
        }
    }
}
