/*
 * Maps each page-detection outcome to the guidance text shown on the camera screen. The texts
 * start from string resources and can be replaced per instance.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import io.gallero.sdk.R
import net.doo.snap.lib.detector.DetectionResult
import java.util.EnumMap

/** The user guidance text for each detection result, configurable per result. */
class DetectionHints(context: Context) {
    /**
     * Texts are read from resources once, when the object is built, so they follow the context's
     * language at that moment.
     */
    private val texts = EnumMap<DetectionResult, String>(DetectionResult::class.java).apply {
        put(DetectionResult.OK, context.getString(R.string.hint_dont_move))
        put(DetectionResult.OK_BUT_TOO_SMALL, context.getString(R.string.hint_too_small))
        put(DetectionResult.OK_BUT_BAD_ANGLES, context.getString(R.string.hint_bad_angles))
        put(DetectionResult.OK_BUT_BAD_ASPECT_RATIO, context.getString(R.string.hint_bad_aspect_ratio))
        put(DetectionResult.OK_OFF_CENTER, context.getString(R.string.hint_off_center))
        put(DetectionResult.ERROR_NOTHING_DETECTED, context.getString(R.string.hint_nothing_detected))
        put(DetectionResult.ERROR_TOO_NOISY, context.getString(R.string.hint_too_noisy))
        put(DetectionResult.ERROR_TOO_DARK, context.getString(R.string.hint_too_dark))
    }

    /**
     * Null for a result that has no text in the map.
     */
    operator fun get(result: DetectionResult): String? = texts[result]

    operator fun set(result: DetectionResult, text: String) {
        // Replaces the text for this instance only; the resources stay unchanged.
        texts[result] = text
    }
}
