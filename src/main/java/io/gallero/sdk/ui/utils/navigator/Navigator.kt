/*
 * NodeNavigator implements this by passing each event to its first matching node.
 */
package io.gallero.sdk.ui.utils.navigator

/** Takes a presenter's navigation events: strings, or data objects matched by type. */
interface Navigator {
    fun navigate(event: Any)
}
