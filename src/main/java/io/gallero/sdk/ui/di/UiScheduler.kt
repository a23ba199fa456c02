package io.gallero.sdk.ui.di

import javax.inject.Qualifier

/** The scheduler of the main thread. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class UiScheduler
