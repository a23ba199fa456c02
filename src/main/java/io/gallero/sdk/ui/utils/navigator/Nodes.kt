/*
 * Factory helpers for NodeNavigator: actionNode wraps a predicate and an action, and anyOf matches
 * events by equals against a list.
 */
package io.gallero.sdk.ui.utils.navigator

import fj.F

/** Builds navigation nodes. */
object Nodes {
    fun <T> actionNode(predicate: F<Any, Boolean>, action: (T, Any) -> Unit): NodeNavigator.NavigationNode<T> =
            NodeNavigator.NavigationNode(predicate, action)

    /** Matches an event equal to one of [events]. */
    fun anyOf(events: fj.data.List<*>): F<Any, Boolean> = F { event -> events.any { it == event } }
}
