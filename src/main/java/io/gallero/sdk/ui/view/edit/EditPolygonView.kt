/*
 * Draws the page bitmap through one matrix built from the rotation and the space between the bars,
 * and maps the polygon's 0..1 corners through that same matrix for drawing and for finding the
 * touched corner. While a corner is dragged, the finger is mapped back through the matrix's
 * inverse. A state given to updateState feeds the image, polygon, detected lines and rotate events
 * through subscriptions that each call invalidate, so onDraw always paints from the latest fields.
 * Button taps go straight to the listener, and the detect/reset button also flips its own mode and
 * title.
 */
package io.gallero.sdk.ui.view.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.R
import io.reactivex.disposables.CompositeDisposable
import net.doo.snap.lib.detector.Line2D
import kotlin.math.hypot
import kotlin.math.min

/**
 * The cropping screen's view: the page's image, turned by the state's rotation, with the polygon
 * over it and corners that a finger drags; a top bar with cancel and done, a bottom bar with rotate
 * and detect/reset. An edge that lies on a detected line shows in the magnetic colour.
 */
class EditPolygonView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), IEditPolygonView {

    /**
     * Never null, because a missing listener is replaced by the NULL listener, so the click
     * handlers need no checks.
     */
    private var listener: IEditPolygonView.Listener = IEditPolygonView.Listener.NULL
    /**
     * Holds the current state's subscriptions. It is cleared for each new state and on detach, so
     * an old state stops driving the view.
     */
    private val subscriptions = CompositeDisposable()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = DEFAULT_LINE_WIDTH
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used for edges away from detected lines and for every corner handle.
     */
    private var polygonColor = Color.WHITE
    private var polygonColorMagnetic = Color.rgb(0x1E, 0x88, 0xE5)
    private var image: Bitmap? = null
    /**
     * Corners in 0..1 of the bitmap's width and height, before rotation. Each polygon from the
     * state replaces the whole list, and drags change it in place.
     */
    private var points = mutableListOf<PointF>()
    /**
     * Detected lines from both directions, in the same units as points, since edgeColor compares
     * the two directly.
     */
    private var lines = emptyList<Line2D>()
    /**
     * Starts from the state's rotation and grows by a quarter turn for each rotate event, wrapping
     * at a full turn.
     */
    private var rotationDegrees = 0
    /**
     * Index in points of the corner under the finger, or -1 when no corner is held.
     */
    private var dragged = -1
    /**
     * True while the detected polygon shows, so the button offers reset. False after a reset, when
     * the button offers detect.
     */
    private var showingDetected = true
    private var resetTitle = context.getString(R.string.reset)
    private var detectTitle = context.getString(R.string.detect)

    lateinit var topBar: View
    lateinit var bottomBar: View
    lateinit var cancelButton: TextView
    lateinit var doneButton: TextView
    lateinit var rotateButton: TextView
    lateinit var detectResetButton: TextView
    private lateinit var progressView: View

    init {
        // FrameLayout skips onDraw by default; without this call the image and polygon would never
        // be painted.
        setWillNotDraw(false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        topBar = findViewById(R.id.topBar)
        bottomBar = findViewById(R.id.bottomBar)
        cancelButton = findViewById(R.id.cancelBtn)
        doneButton = findViewById(R.id.doneBtn)
        rotateButton = findViewById(R.id.rotateBtn)
        detectResetButton = findViewById(R.id.detectResetBtn)
        progressView = findViewById(R.id.progressView)
        cancelButton.setOnClickListener { listener.cancel() }
        doneButton.setOnClickListener {
            // The licence is checked at each tap, so a licence that lapses while the screen is
            // open sends cancelLicenseInvalid instead of save.
            if (GalleroSDK(context).isLicenseValid()) listener.save() else listener.cancelLicenseInvalid()
        }
        rotateButton.setOnClickListener { listener.rotate() }
        detectResetButton.setOnClickListener {
            // The mode is read before it flips. From the detected polygon a tap resets, and the
            // title then offers detect.
            if (showingDetected) listener.reset() else listener.detect()
            showingDetected = !showingDetected
            detectResetButton.text = if (showingDetected) resetTitle else detectTitle
        }
    }

    /** The edited polygon in 0..1 coordinates of the page's image. */
    override val polygon: List<PointF>
        get() = points.map { PointF(it.x, it.y) }

    override fun setListener(listener: IEditPolygonView.Listener?) {
        this.listener = listener ?: IEditPolygonView.Listener.NULL
    }

    override fun updateState(state: IEditPolygonView.State) {
        // Drops the previous state's subscriptions first, so two states never write to the fields
        // at once.
        subscriptions.clear()
        rotationDegrees = state.rotation.degrees
        subscriptions.addAll(
                state.loadingStarted.subscribe { progressView.visibility = View.VISIBLE },
                state.loadingFinished.subscribe { progressView.visibility = View.GONE },
                state.image.subscribe {
                    image = it
                    invalidate()
                },
                state.polygon.subscribe {
                    // Copied into new PointF objects, so drags change this view's list and not the
                    // points the state emitted.
                    points = it.map { point -> PointF(point.x, point.y) }.toMutableList()
                    invalidate()
                },
                state.horizontal.subscribe { showLines(it + state.vertical.value.orEmpty()) },
                state.vertical.subscribe { showLines(state.horizontal.value.orEmpty() + it) },
                state.rotate.subscribe {
                    // Example: 270 + 90 = 360, which wraps to 0.
                    rotationDegrees = (rotationDegrees + QUARTER_TURN) % FULL_TURN
                    invalidate()
                })
    }

    /**
     * Each direction's subscription joins its new list with the other direction's current value,
     * so a new batch in one direction keeps the other direction's lines.
     */
    private fun showLines(lines: List<Line2D>) {
        this.lines = lines
        invalidate()
    }

    /** Maps the image's pixels to the view, turned and fitted between the bars. */
    private fun imageMatrix(bitmap: Bitmap): Matrix {
        // The image area runs from the top bar's bottom to the bottom bar's top. Before layout the
        // bottom bar's top is 0, so the full height is used instead.
        val top = topBar.bottom.toFloat()
        val bottom = (if (bottomBar.top > 0) bottomBar.top else height).toFloat()
        // A quarter turn swaps width and height. Example: a 1000 x 2000 bitmap at 90 degrees fits
        // as 2000 x 1000; in a view 1080 wide with 1800 pixels between the bars, the scale is
        // min(1080/2000, 1800/1000) = 0.54.
        val turned = rotationDegrees % 180 != 0
        val imageWidth = if (turned) bitmap.height else bitmap.width
        val imageHeight = if (turned) bitmap.width else bitmap.height
        val scale = min(width.toFloat() / imageWidth, (bottom - top) / imageHeight)
        return Matrix().apply {
            // The order matters: the bitmap's centre moves to the origin so it turns and scales
            // about its centre, and only then moves to the middle of the area between the bars.
            setTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
            postRotate(rotationDegrees.toFloat())
            postScale(scale, scale)
            postTranslate(width / 2f, (top + bottom) / 2)
        }
    }

    private fun toView(bitmap: Bitmap, matrix: Matrix, point: PointF): PointF {
        // Scales the 0..1 corner to bitmap pixels first, because the matrix works in bitmap
        // pixels.
        val xy = floatArrayOf(point.x * bitmap.width, point.y * bitmap.height)
        matrix.mapPoints(xy)
        return PointF(xy[0], xy[1])
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn, corners included, until an image arrives.
        val bitmap = image ?: return
        val matrix = imageMatrix(bitmap)
        canvas.drawBitmap(bitmap, matrix, null)
        val corners = points.map { toView(bitmap, matrix, it) }
        // Edge i joins corner i to the next corner, and the last wraps to the first to close the
        // polygon. The colour is judged on the 0..1 points, while the line is drawn between view
        // positions.
        for (i in corners.indices) {
            val from = points[i]
            val to = points[(i + 1) % points.size]
            linePaint.color = edgeColor(from, to)
            val a = corners[i]
            val b = corners[(i + 1) % corners.size]
            canvas.drawLine(a.x, a.y, b.x, b.y, linePaint)
        }
        // Handles always use the plain colour, whatever the edges show.
        handlePaint.color = polygonColor
        corners.forEach { canvas.drawCircle(it.x, it.y, HANDLE_RADIUS, handlePaint) }
    }

    /** The magnetic colour for an edge whose both ends lie on one detected line. */
    fun edgeColor(from: PointF, to: PointF): Int =
            if (lines.any { distance(from, it) < MAGNET_DISTANCE && distance(to, it) < MAGNET_DISTANCE }) polygonColorMagnetic
            else polygonColor

    /**
     * Measures the distance to the segment, not to the infinite line. t is the projection's share
     * along the segment, clamped to 0..1, and a zero-length line counts from its start. Example:
     * segment (0,0)-(1,0) and point (0.5, 0.01) give t = 0.5 and a distance of 0.01, which is
     * inside MAGNET_DISTANCE.
     */
    private fun distance(point: PointF, line: Line2D): Float {
        val dx = line.end.x - line.start.x
        val dy = line.end.y - line.start.y
        val length = dx * dx + dy * dy
        val t = if (length == 0f) 0f else (((point.x - line.start.x) * dx + (point.y - line.start.y) * dy) / length).coerceIn(0f, 1f)
        return hypot(point.x - (line.start.x + t * dx), point.y - (line.start.y + t * dy))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without an image there are no corners on screen, so the touch is not taken.
        val bitmap = image ?: return false
        val matrix = imageMatrix(bitmap)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val distances = points.map { toView(bitmap, matrix, it).let { p -> hypot(p.x - event.x, p.y - event.y) } }
                // Picks the nearest corner and keeps it only if it lies within TOUCH_RADIUS view
                // pixels. Returning true claims the gesture, so the moves that follow come to this
                // view.
                dragged = distances.indices.minByOrNull { distances[it] }?.takeIf { distances[it] < TOUCH_RADIUS } ?: -1
                return dragged >= 0
            }
            MotionEvent.ACTION_MOVE -> if (dragged >= 0) {
                val xy = floatArrayOf(event.x, event.y)
                // The inverse matrix takes the finger from view pixels back to bitmap pixels,
                // undoing the rotation and scale. Dividing by the bitmap size and clamping keeps
                // the corner in 0..1, on the image.
                Matrix().apply { matrix.invert(this) }.mapPoints(xy)
                points[dragged] = PointF((xy[0] / bitmap.width).coerceIn(0f, 1f), (xy[1] / bitmap.height).coerceIn(0f, 1f))
                invalidate()
            }
            // Releasing or cancelling lets the corner go, so later moves change nothing.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = -1
        }
        // True only while a corner is held.
        return dragged >= 0
    }

    override fun onDetachedFromWindow() {
        // Stops the state's streams from touching a detached view.
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    fun setPolygonColor(color: Int) {
        polygonColor = color
        invalidate()
    }

    fun setPolygonColorMagnetic(color: Int) {
        polygonColorMagnetic = color
        invalidate()
    }

    fun setPolygonLineWidth(width: Int) {
        linePaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setResetTitle(title: String) {
        resetTitle = title
        // The shown text changes only when the button is in the matching mode; otherwise the new
        // title waits for the next flip. setDetectTitle works the same way for the other mode.
        if (showingDetected) detectResetButton.text = title
    }

    fun setDetectTitle(title: String) {
        detectTitle = title
        if (!showingDetected) detectResetButton.text = title
    }

    private companion object {
        const val QUARTER_TURN = 90
        const val FULL_TURN = 360
        const val DEFAULT_LINE_WIDTH = 4f
        const val HANDLE_RADIUS = 16f
        const val TOUCH_RADIUS = 64f
        /**
         * In the 0..1 units of the polygon. HANDLE_RADIUS and TOUCH_RADIUS are view pixels.
         */
        const val MAGNET_DISTANCE = 0.02f
    }
}
