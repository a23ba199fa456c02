/*
 * Defines the contract for a view that edits a page's cropping polygon, together with the state it
 * renders and the user actions it reports. The State holds the data as reactive processors:
 * BehaviorProcessors keep the latest polygon, image, line sets and polygon-set signal, and
 * PublishProcessors carry one-off events such as loading and rotate. A presenter pushes values
 * into the State, and the view reports buttons back through its Listener.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.Bitmap
import android.graphics.PointF

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal

import net.doo.snap.entity.RotationType
import net.doo.snap.lib.detector.Line2D

interface IEditPolygonView : StatelessView<IEditPolygonView.State> {

    val polygon: List<PointF>

    class State {

        var needDetect = true

        // PublishProcessor delivers only to current subscribers, so a loading event emitted before
        // the view subscribes is lost.
        val loadingStarted = PublishProcessor.create<Signal>()
        val loadingFinished = PublishProcessor.create<Signal>()

        // BehaviorProcessor replays its latest item to each new subscriber, so a view that
        // subscribes later still receives the current value.
        val polygonSet = BehaviorProcessor.create<Signal>()

        var rotation: RotationType = RotationType.ROTATION_0
        val rotate = PublishProcessor.create<Signal>()

        val polygon = BehaviorProcessor.create<List<PointF>>()
        val image = BehaviorProcessor.create<Bitmap>()

        val horizontal = BehaviorProcessor.create<List<Line2D>>()
        val vertical = BehaviorProcessor.create<List<Line2D>>()

        companion object {
            // All users of DEFAULT share one instance and its processors. resetDefault swaps in a
            // fresh State, but references taken earlier keep the old one.
            var DEFAULT = State()
            fun resetDefault() { DEFAULT = State() }
        }
    }

    fun setListener(listener: Listener?)

    interface Listener {
        fun cancel()
        fun cancelLicenseInvalid()
        fun reset()
        fun rotate()
        fun detect()
        fun save()

        companion object {
            // A no-op implementation, so callers can hold a listener without null checks.
            val NULL = object : Listener {
                override fun cancel() {}
                override fun cancelLicenseInvalid() {}
                override fun reset() {}
                override fun rotate() {}
                override fun detect() {}
                override fun save() {}
            }
        }
    }
}
