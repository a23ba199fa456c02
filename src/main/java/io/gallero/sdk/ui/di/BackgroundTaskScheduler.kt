package io.gallero.sdk.ui.di

import javax.inject.Qualifier

/** The scheduler for work off the main thread. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class BackgroundTaskScheduler
