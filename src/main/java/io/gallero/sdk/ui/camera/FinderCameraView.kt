/*
 * Base view of finder-based camera screens. It inflates the shared layout, registers itself with
 * the camera's preview buffer so each frame reaches the subclass's handleFrame, and keeps the
 * finder overlay sized to the view. render binds the permission and flash state and can be called
 * again for a new state, since it drops the previous bindings first. finderRect turns the
 * overlay's relative finder into the pixel rectangle of a given frame for recognition.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.workflow.WorkflowFinderOverlayView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.lib.detector.PageAspectRatio

/**
 * A camera screen's view with a finder: the camera, the finder with its hint, a status text, a top
 * bar with cancel and flash, and the camera-permission view. Each preview frame goes to
 * [handleFrame] of the subclass, which recognises what is inside the finder.
 */
abstract class FinderCameraView(context: Context, private val finderAspectRatio: PageAspectRatio) :
        FrameLayout(context), PreviewBuffer.FrameHandler {

    /**
     * Bindings made by render; they are cleared on each render and on detach.
     */
    private val subscriptions = CompositeDisposable()
    protected val camera: GalleroCameraView
    val finderOverlay: WorkflowFinderOverlayView
    val finderHint: TextView
    val status: TextView
    val topBar: Toolbar
    val cancelButton: TextView
    val flashButton: CheckableFrameLayout
    val flashIcon: CheckableImageButton
    val permissionView: View
    val permissionDescription: TextView
    val enableCameraButton: Button

    init {
        View.inflate(context, R.layout.finder_camera, this)
        camera = findViewById(R.id.camera)
        finderOverlay = findViewById(R.id.finder_overlay)
        finderHint = findViewById(R.id.finder_hint)
        status = findViewById(R.id.status)
        topBar = findViewById(R.id.cameraTopToolbar)
        cancelButton = findViewById(R.id.cancelBtn)
        flashButton = findViewById(R.id.flashBtn)
        flashIcon = findViewById(R.id.flash_icon)
        permissionView = findViewById(R.id.cameraPermissionView)
        permissionDescription = findViewById(R.id.camera_permission_description)
        enableCameraButton = findViewById(R.id.enableCameraBtn)
        // Registered in init, so frames can arrive as soon as the camera runs, before render has
        // bound any state.
        camera.previewBuffer.addFrameHandler(this)
    }

    /**
     * Shows the permission view while the permission is not granted (on the main thread: the
     * permission may be checked on another), and the flash state.
     */
    protected fun render(cameraPermissionGranted: BehaviorProcessor<Boolean>, flash: BehaviorProcessor<Boolean>) {
        // Clearing first makes a second render replace the old bindings instead of adding to them.
        subscriptions.clear()
        subscriptions.addAll(
                cameraPermissionGranted.subscribe { post { permissionView.visibility = if (it) View.GONE else View.VISIBLE } },
                flash.subscribe {
                    // Unlike the permission update, flash changes run on whichever thread emits
                    // them.
                    camera.useFlash(it)
                    flashButton.isChecked = it
                })
    }

    /** The finder in pixels of [frame], or null before the view is laid out. */
    protected fun finderRect(frame: PreviewBuffer.FrameHandler.Frame): Rect? = finderOverlay.finder?.let {
        // The finder is held as fractions of the view and scaled by each frame's size, then
        // truncated: a left edge of 0.1 on a 1280-wide frame gives 128.
        Rect((it.left * frame.width).toInt(), (it.top * frame.height).toInt(),
                (it.right * frame.width).toInt(), (it.bottom * frame.height).toInt())
    }

    /**
     * Only an Activity context can lock the screen orientation; with any other context the call
     * changes nothing.
     */
    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        (context as? Activity)?.requestedOrientation = cameraOrientationMode.screenOrientation
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputing on every size change keeps the finder in finderAspectRatio as the layout
        // changes.
        finderOverlay.setFinderAspectRatio(finderAspectRatio, w, h)
    }

    override fun onDetachedFromWindow() {
        // Dropping the bindings stops the state processors from reaching this view after it leaves
        // the window.
        subscriptions.clear()
        super.onDetachedFromWindow()
    }
}
