/*
 * Contract through which CrossViewStatePresenter pushes each new state to the view.
 */
package io.gallero.sdk.ui.utils

/**
 * A view that keeps no state of its own: it renders the state that its presenter hands it.
 */
interface StatelessView<S> {
    fun updateState(state: S)
}
