/*
 * Root Dagger component that holds a context and two RxJava schedulers, all bound as given
 * instances through its Factory. It exposes them so that the per-screen components that list it as
 * a dependency can inject them. The two schedulers share one type, so only the qualifiers tell
 * them apart, and each must match on both the factory parameter and the getter.
 */
package io.gallero.sdk.ui.di.components

import android.content.Context
import dagger.BindsInstance
import dagger.Component
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.reactivex.Scheduler

/**
 * What every screen's component gets from its activity.
 */
@Component
interface SDKUIComponent {
    fun context(): Context

    @BackgroundTaskScheduler
    fun backgroundTaskScheduler(): Scheduler

    @UiScheduler
    fun uiScheduler(): Scheduler

    @Component.Factory
    interface Factory {
        fun create(
                @BindsInstance context: Context,
                @BindsInstance @BackgroundTaskScheduler backgroundTaskScheduler: Scheduler,
                @BindsInstance @UiScheduler uiScheduler: Scheduler
        ): SDKUIComponent
    }
}
