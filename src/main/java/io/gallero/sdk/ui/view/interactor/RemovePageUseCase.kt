/*
 * Deletes the stored data of pages through the injected Cleaner and reports success as a single
 * Signal in a stream. Both methods run the deletion at subscription and follow the same path.
 * removePage just wraps one page in an array.
 */
package io.gallero.sdk.ui.view.interactor

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.utils.events.Signal
import net.doo.snap.persistence.cleanup.Cleaner
import net.doo.snap.util.log.LoggerProvider
import java.io.IOException
import javax.inject.Inject

class RemovePageUseCase @Inject constructor(private val cleaner: Cleaner) {

    fun removePage(page: Page): Flowable<Signal> {
        return Flowable.create<Signal>(
            { emitter ->
                try {
                    // On success, one Signal is emitted before completion. An IOException is
                    // logged and the stream still completes, but with no Signal, so a subscriber
                    // sees the failure only as a missing item. Any other exception ends the stream
                    // with an error through Flowable.create.
                    cleaner.cleanUpPagesData(arrayOf(page))
                    emitter.onNext(Signal.signal())
                } catch (exception: IOException) {
                    LoggerProvider.getLogger().logException(exception)
                }
                emitter.onComplete()
            }, BackpressureStrategy.DROP)

    }

    fun removePages(pages: List<Page>): Flowable<Signal> {
        return Flowable.create<Signal>(
            { emitter ->
                try {
                    // Follows the same outcome rules as removePage, for all pages in one call. An
                    // empty list still calls the cleaner, with an empty array.
                    cleaner.cleanUpPagesData(pages.toTypedArray())
                    emitter.onNext(Signal.signal())
                } catch (exception: IOException) {
                    LoggerProvider.getLogger().logException(exception)
                }
                emitter.onComplete()
            }, BackpressureStrategy.DROP)
    }
}
