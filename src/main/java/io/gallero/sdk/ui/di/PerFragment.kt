package io.gallero.sdk.ui.di

import javax.inject.Scope

/** One instance per fragment component. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerFragment
