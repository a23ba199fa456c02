/*
 * Lets a fragment obtain the dependency component of type C from its activity.
 */
package io.gallero.sdk.ui.di

/** An activity that hands its component to its fragments. */
interface HasComponent<C> {
    fun getComponent(): C
}
