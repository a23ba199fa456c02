/*
 * Navigator that routes events through an ordered Functional Java list of nodes, each made of a
 * predicate and an action on the activity. navigate moves dispatch onto the main thread. dispatch
 * reads the activity only when it runs, so bind and unbind decide whether an event acts or is
 * lost.
 */
package io.gallero.sdk.ui.utils.navigator

import android.app.Activity
import android.os.Handler
import android.os.Looper
import fj.F

/**
 * Hands each navigation event to the first node whose predicate matches it, which acts on the
 * bound activity. Events go to the main thread; while no activity is bound they are dropped.
 */
open class NodeNavigator<T : Activity>(private val nodes: fj.data.List<NavigationNode<T>>) : Navigator {

    class NavigationNode<T>(val predicate: F<Any, Boolean>, val action: (T, Any) -> Unit)

    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private var activity: Activity? = null

    fun bind(activity: Activity?) {
        this.activity = activity
    }

    fun unbind() {
        activity = null
    }

    override fun navigate(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch(event) else mainThreadHandler.post { dispatch(event) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatch(event: Any) {
        val target = activity as T? ?: return
        // find returns an Option, so at most the first matching node runs, and an event that no
        // node matches is ignored.
        nodes.find { it.predicate.f(event) }.forEach { it.action(target, event) }
    }
}
