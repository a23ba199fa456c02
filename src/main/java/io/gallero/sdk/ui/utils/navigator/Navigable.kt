/*
 * Lets NavigatorModule obtain a screen's Navigator for injection.
 */
package io.gallero.sdk.ui.utils.navigator

/** Something that owns the navigator of its screen. */
interface Navigable {
    fun getNavigator(): Navigator
}
