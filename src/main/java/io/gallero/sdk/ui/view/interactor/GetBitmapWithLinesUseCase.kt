/*
 * Runs page contour detection on an image file and pairs the result with the decoded bitmap for
 * the polygon editing screen. The path is resolved, the detector runs on it, and a BitmapLines
 * value is built either with or without the detected lines.
 */
package io.gallero.sdk.ui.view.interactor

import android.graphics.BitmapFactory
import io.reactivex.Flowable
import io.gallero.sdk.ui.view.edit.EditPolygonPresenter
import net.doo.snap.lib.detector.ContourDetector
import net.doo.snap.lib.detector.DetectionResult
import org.apache.commons.io.FileUtils

class GetBitmapWithLinesUseCase {

    internal fun getBitmapWithLinesUsecase(imagePath: String): Flowable<EditPolygonPresenter.BitmapLines> {
        return Flowable.fromCallable {
            // The path is resolved on subscription. fromCallable emits only this one path, so
            // take(1) passes it through unchanged.
            FileUtils.getFile(imagePath).path
        }
            .take(1)
            .map {
                val detector = ContourDetector()
                val detectResult = detector.detect(it)
                if (detectResult != null) {
                    // For the four OK results, the horizontal lines, the vertical lines and the
                    // polygon found by this detector are returned.
                    when (detectResult) {
                        DetectionResult.OK,
                        DetectionResult.OK_BUT_BAD_ANGLES,
                        DetectionResult.OK_BUT_TOO_SMALL,
                        DetectionResult.OK_BUT_BAD_ASPECT_RATIO -> {
                            val horizontalLines = detector.horizontalLines
                            val verticalLines = detector.verticalLines
                            val pageContours = detector.polygonF
                            val bitmap = BitmapFactory.decodeFile(it)
                            return@map EditPolygonPresenter.BitmapLines(horizontalLines, verticalLines, bitmap, pageContours)
                        }
                        else -> {}
                    }
                }
                // Reached for a null result or any other result. The lines are null, and the
                // polygon is whatever the detector holds after this detect call. In both branches
                // the bitmap is decoded from the file separately from detection.
                val bitmap = BitmapFactory.decodeFile(it)
                val pageContours = detector.polygonF
                EditPolygonPresenter.BitmapLines(null, null, bitmap, pageContours)
            }
    }
}
