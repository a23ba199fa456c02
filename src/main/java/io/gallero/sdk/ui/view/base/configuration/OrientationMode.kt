/*
 * Pairs each screen lock with its ActivityInfo constant, which EditPolygonFragment assigns to the
 * activity's requestedOrientation.
 */
package io.gallero.sdk.ui.view.base.configuration

import android.content.pm.ActivityInfo

/** Locks a screen to an orientation, or leaves it free. */
enum class OrientationMode(val screenOrientation: Int) {
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
}
