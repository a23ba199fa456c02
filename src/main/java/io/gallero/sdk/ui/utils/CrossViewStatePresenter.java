/*
 * Base presenter that keeps the last state and a view that is present only between resume and
 * pause. Subclasses call updateState, which stores the state and pushes it to any attached view.
 * resume pushes the stored state, if there is one, to the new view.
 */
package io.gallero.sdk.ui.utils;

/**
 * A presenter whose state outlives its views: each view that resumes it is handed the current
 * state, so a new view (after rotation, say) shows what the old one showed.
 *
 * @param <S> the state
 * @param <V> the view
 */
public abstract class CrossViewStatePresenter<S, V extends StatelessView<S>> {
    /** Null until the first updateState. */
    protected S state;
    protected V view;

    public void resume(V view) {
        this.view = view;
        if (state != null) {
            view.updateState(state);
        }
    }

    public void pause() {
        view = null;
    }

    protected void updateState(S state) {
        this.state = state;
        if (view != null) {
            view.updateState(state);
        }
    }
}
