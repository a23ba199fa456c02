/*
 * Provides the Navigator by asking the Navigable given at build time.
 */
package io.gallero.sdk.ui.di.modules

import dagger.Module
import dagger.Provides
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator

/** Hands the screen's navigator to its presenter. */
@Module
class NavigatorModule(private val navigable: Navigable) {
    /**
     * Each injection asks the Navigable again, since this provider carries no scope.
     */
    @Provides
    fun navigator(): Navigator = navigable.getNavigator()
}
