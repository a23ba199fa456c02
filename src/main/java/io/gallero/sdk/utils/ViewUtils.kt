package io.gallero.sdk.utils

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.min

@Suppress("TooManyFunctions")
object ViewUtils {

    val ALPHA_TRANSPARENT = 0f
    val TRANSLATION_DEFAULT = 0f
    val ALPHA_DEFAULT = 1f
    val SCALE_DEFAULT = 1f

    /**
     * Slot indices into the six-element array from saveViewTransformation; the array size must
     * stay above the largest index.
     */
    private val TRANSLATION_X = 0
    private val TRANSLATION_Y = 1
    private val SCALE_X = 2
    private val SCALE_Y = 3
    private val ROTATION = 4
    private val ALPHA = 5
    /**
     * Saves current view transformation in the View's tag.
     *
     * @param view View for saving transformation
     */
    fun saveViewTransformation(view: View) {
        val transformation = FloatArray(6)
        transformation[TRANSLATION_X] = view.translationX
        transformation[TRANSLATION_Y] = view.translationY
        transformation[SCALE_X] = view.scaleX
        transformation[SCALE_Y] = view.scaleY
        transformation[ROTATION] = view.rotation
        transformation[ALPHA] = view.alpha
        // Replaces any existing tag; restoreViewTransformation expects this FloatArray back.
        view.tag = transformation
    }

    /**
     * Restores View transformation if it was saved via [ViewUtils.saveViewTransformation]
     *
     * @param view View for restoring transformation
     */
    fun restoreViewTransformation(view: View) {
        // With no tag nothing is restored, and a tag of any other type throws
        // IllegalStateException.
        val viewTag = view.tag ?: return
        val transformation =
            viewTag as? FloatArray ?: throw IllegalStateException()
        view.translationX = transformation[TRANSLATION_X]
        view.translationY = transformation[TRANSLATION_Y]
        view.scaleX = transformation[SCALE_X]
        view.scaleY = transformation[SCALE_Y]
        view.rotation = transformation[ROTATION]
        view.alpha = transformation[ALPHA]
    }

    // Actions

    fun postOnPreDraw(view: View, runnable: Runnable) {
        view.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    try {
                        runnable.run()
                    } finally {
                        // Removed in finally, so a runnable that throws is not run again on later
                        // frames. Returning true lets that frame draw.
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            }
        )
    }

    // Image / output size calculation

    /**
     * Returns visible bounds of the View
     *
     * @param view The View for getting bounds
     * @return Rect
     */
    fun getViewBounds(view: View): Rect {
        val bounds = Rect()
        // The visibility result is not used, and the Rect is in root-view coordinates rather than
        // relative to this view.
        view.getGlobalVisibleRect(bounds)
        return bounds
    }

    /**
     * Calculates the scale value to make bitmap to fit View bounds
     *
     * @param bitmap Bitmap to be fit to View
     * @param view   View where bitmap will be drawn
     * @return scale
     */
    fun fitBitmapToView(bitmap: Bitmap?, view: View, rotation: Float): Float {
        // Without a bitmap the scale is 1, the same fallback as fitDrawableToView.
        return bitmap?.let {
            fitRectToView(
                view,
                rotation,
                RectF(
                    0f,
                    0f,
                    bitmap.width.toFloat(),
                    bitmap.height.toFloat()
                )
            )
        } ?: SCALE_DEFAULT
    }

    /**
     * Calculates the scale value to make drawable to fit View bounds
     *
     * @param drawable Drawable to be fit to View
     * @param view     View where drawable will be drawn
     * @return scale
     */
    fun fitDrawableToView(drawable: Drawable?, view: View, rotation: Float): Float {
        return drawable?.let {
            fitRectToView(
                view,
                rotation,
                RectF(
                    0f,
                    0f,
                    drawable.intrinsicWidth.toFloat(),
                    drawable.intrinsicHeight.toFloat()
                )
            )
        } ?: SCALE_DEFAULT
    }

    /**
     * Calculates the scale value to make item, visualized by rectangle to fit View bounds
     *
     * @param view        View where drawable will be drawn
     * @param imageBounds rectangle to be fit
     * @return scale
     */
    @JvmStatic
    fun fitRectToView(view: View, rotation: Float, imageBounds: RectF): Float {
        // Content area only: padding is subtracted on both sides.
        val viewBounds = RectF(
            0f, 0f,
            (view.width - view.paddingLeft - view.paddingRight).toFloat(),
            (view.height - view.paddingBottom - view.paddingTop).toFloat()
        )
        val matrix = Matrix()
        matrix.setRotate(rotation, imageBounds.centerX(), imageBounds.centerY())
        // mapRect writes back into imageBounds, so the caller's RectF becomes the rotated bounding
        // box.
        matrix.mapRect(imageBounds)

        matrix.reset()
        // FILL scales each axis on its own, and the smaller of the two is returned as a uniform
        // scale that fits inside. Example: 400x200 rotated 90 is 200x400, and in a 1000x1000
        // content area the scales are 5 and 2.5, so 2.5 is returned.
        matrix.setRectToRect(imageBounds, viewBounds, Matrix.ScaleToFit.FILL)

        val scale = FloatArray(9)
        matrix.getValues(scale)

        // Indices 0 and 4 hold the x and y scale of the 3x3 matrix.
        return min(scale[0], scale[4])
    }

    /**
     * Stub callback implementation. Notice, that [DefaultAnimationListener.onAnimationEnd]
     * method could be called 2 times, so the client can override [DefaultAnimationListener.onAnimationFinished]
     * method to get callback on animation end or cancellation
     */
    open class DefaultAnimationListener : Animator.AnimatorListener {
        /**
         * Animator also calls onAnimationEnd after onAnimationCancel, so this flag limits
         * onAnimationFinished to once per start.
         */
        private var ended: Boolean = false

        override fun onAnimationStart(animator: Animator) {
            ended = false
        }

        override fun onAnimationEnd(animator: Animator) {
            if (ended) return
            onAnimationFinished(animator)
            ended = true
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        open fun onAnimationFinished(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

    /**
     * Stub Animation listener which switches on hardware layer at animation start and
     * sets it to original state on animation finish.
     */
    class HardwareLayerAnimationListener(private val view: View) : DefaultAnimationListener() {
        /**
         * Captured at construction, so finishing restores the type the view had then, not at
         * animation start.
         */
        private val layerType: Int = view.layerType

        override fun onAnimationStart(animator: Animator) {
            super.onAnimationStart(animator)
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        override fun onAnimationFinished(animator: Animator) {
            view.setLayerType(layerType, null)
        }
    }

    /**
     * Disables copy/paste and other actions from text actions menu
     */
    @Suppress("EmptyFunctionBlock")
    var DISABLED_ACTIONMODE_CALLBACK: ActionMode.Callback = object : ActionMode.Callback {
        // Returning false aborts the action mode, so no copy/paste menu appears.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }
    }
}
