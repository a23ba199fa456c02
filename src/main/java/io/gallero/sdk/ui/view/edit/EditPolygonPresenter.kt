/*
 * Lets the user adjust a page's crop polygon. Contour detection runs on the page's original image
 * on the background scheduler, and the polygon, bitmap and detected lines are pushed into the
 * shared view state on the UI scheduler. Rotation is kept in that state, and saving crops and
 * rotates the page and then navigates with the result. The detect, reset and save paths read the
 * lateinit page, so setPage has to come before them. Every subscription made in resume is cleared
 * in pause, so the save pipeline is rebuilt on each resume.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.process.PageProcessor
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.PerFragment
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.utils.PolygonHelper

import java.io.IOException
import javax.inject.Inject

import net.doo.snap.entity.RotationType
import net.doo.snap.lib.detector.ContourDetector
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.Line2D

@PerFragment
class EditPolygonPresenter @Inject constructor(
        private val pageProcessor: PageProcessor,
        private val pageFileStorage: PageFileStorage,
        private val navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CrossViewStatePresenter<IEditPolygonView.State, IEditPolygonView>(), IEditPolygonView.Listener {
    companion object {
        const val CANCEL = "CANCEL"
        const val CANCEL_LICENSE_INVALID = "CANCEL_LICENSE_INVALID"
    }

    data class BitmapLines(
            val horizontal: List<Line2D>?,
            val vertical: List<Line2D>?,
            val bitmap: Bitmap,
            val polygon: List<PointF>
    )

    data class FinishEdit(val page: Page)

    private lateinit var page: Page

    /**
     * Runs once per presenter, before any resume can adopt DEFAULT as its state.
     */
    init {
        IEditPolygonView.State.resetDefault()
    }

    /**
     * Carries save requests into the pipeline built in resume; a signal sent while paused has no
     * subscriber and is dropped.
     */
    private val save = PublishProcessor.create<Signal>()
    private var subscription = CompositeDisposable()

    override fun resume(view: IEditPolygonView) {
        super.resume(view)

        view.setListener(this)

        // A null state means nothing was carried over, so the shared default is adopted.
        if (state == null) {
            updateState(IEditPolygonView.State.DEFAULT)
        }

        // needDetect is cleared only in processResult, so a failed detection is tried again on
        // every resume.
        if (state.needDetect) {
            detect()
        }

        subscription.add(
                save.map {
                    state.loadingStarted.onNext(Signal.signal())
                    it
                }.observeOn(backgroundTaskScheduler).map {
                    // Reads the view captured by this resume, on the background thread.
                    val polygon = view.polygon

                    val rotationBy90 = -90
                    // Dividing the clockwise degrees by -90 gives the orientation, e.g. 90 gives
                    // -1, 180 gives -2 and 0 gives 0.
                    val orientation = (state.rotation.degrees.toFloat() / rotationBy90).toInt()
                    try {
                        val result = pageProcessor.cropAndRotate(page, orientation, polygon)

                        navigator.navigate(FinishEdit(result))
                    } catch (e: IOException) {
                        // The page's image is missing or unreadable: the screen stays, and a later
                        // save runs again.
                    }

                    Signal.signal()
                }.subscribeOn(uiScheduler).observeOn(uiScheduler).subscribe {
                    // Runs after both success and IOException, so the loading indicator is always
                    // closed once a save signal passes through.
                    state.loadingFinished.onNext(Signal.signal())
                }
        )
    }

    override fun pause() {
        super.pause()
        subscription.clear()
    }

    override fun save() {
        // Loading starts here at once; the pipeline signals it again when the request arrives.
        state.loadingStarted.onNext(Signal.signal())
        save.onNext(Signal.signal())
    }

    override fun rotate() {
        // The rotate signal goes out before the state's rotation is advanced.
        state.rotate.onNext(Signal.signal())
        state.rotation = RotationType.rotateClockwise(state.rotation)
    }

    override fun reset() {
        subscription.add(
                Flowable.fromCallable {
                    pageFileStorage.getPreviewImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL).path
                }.map {
                    // Reset ignores the page's stored polygon and sends empty line lists with the
                    // full polygon.
                    val polygon = PolygonHelper.getFulPolygon()
                    val originalImage = BitmapFactory.decodeFile(it)
                    BitmapLines(listOf(), listOf(), originalImage, polygon)
                }.observeOn(uiScheduler).subscribeOn(backgroundTaskScheduler).subscribe({
                    state.polygon.onNext(it.polygon)
                    state.image.onNext(it.bitmap)
                }, {
                    // The original image is missing or can't be decoded: the shown state stays.
                })
        )
    }

    /**
     * For any OK result, the page's own polygon wins over the detected one. Otherwise, including a
     * null result, the order is page polygon, then detected polygon, then the full polygon.
     */
    private fun detectStillImage(path: String): BitmapLines {
        val detector = ContourDetector()
        val result = detector.detect(path)

        if (result != null) {
            when (result) {
                DetectionResult.OK,
                DetectionResult.OK_BUT_BAD_ANGLES,
                DetectionResult.OK_BUT_TOO_SMALL,
                DetectionResult.OK_BUT_BAD_ASPECT_RATIO -> {
                    val horizontalLines = detector.horizontalLines
                    val verticalLines = detector.verticalLines

                    val polygon: List<PointF> = if (page.polygon.isEmpty()) detector.polygonF else page.polygon

                    val originalImage = BitmapFactory.decodeFile(path)

                    return BitmapLines(horizontalLines, verticalLines, originalImage, polygon)
                }
                else -> {}
            }
        }

        val horizontalLines = detector.horizontalLines
        val verticalLines = detector.verticalLines
        val originalImage = BitmapFactory.decodeFile(path)
        val polygon = if (page.polygon.isEmpty() && detector.polygonF.isEmpty()) {
            PolygonHelper.getFulPolygon()
        } else {
            if (!page.polygon.isEmpty()) page.polygon else detector.polygonF
        }
        return BitmapLines(horizontalLines, verticalLines, originalImage, polygon)
    }

    /**
     * The page's own polygon again takes priority, and null line lists leave the previously shown
     * lines in place.
     */
    private fun processResult(bitmapLines: BitmapLines) {
        state.needDetect = false

        if (page.polygon.isEmpty()) {
            state.polygon.onNext(bitmapLines.polygon)
        } else {
            state.polygon.onNext(page.polygon)
        }

        state.image.onNext(bitmapLines.bitmap)

        // Null line lists are skipped, so the lines already shown stay.
        if (bitmapLines.horizontal != null) {
            state.horizontal.onNext(bitmapLines.horizontal)
        }
        if (bitmapLines.vertical != null) {
            state.vertical.onNext(bitmapLines.vertical)
        }
    }

    /**
     * Reads the original image's path on the background scheduler, runs detection there, and hands
     * the result to processResult on the UI scheduler.
     */
    override fun detect() {
        subscription.add(
                Flowable.fromCallable {
                    pageFileStorage.getPreviewImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL).path
                }.map {
                            detectStillImage(it)
                        }
                        .observeOn(uiScheduler)
                        .subscribeOn(backgroundTaskScheduler)
                        .subscribe({
                            processResult(it)
                        }, {
                            // The original image is missing or can't be decoded: nothing is shown,
                            // and the next resume detects again.
                        })

        )
    }

    override fun cancel() {
        // The navigator receives the plain string constant rather than a result object.
        navigator.navigate(CANCEL)
    }

    override fun cancelLicenseInvalid() {
        navigator.navigate(CANCEL_LICENSE_INVALID)
    }

    /**
     * Has to be called before resume, since detection, reset and save all read this page.
     */
    fun setPage(page: Page) {
        this.page = page
    }
}
