/*
 * Stores an already encoded picture as a draft page. The bytes go unchanged, with page processing
 * settings, to the draft pages repository, and a Flowable emits the resulting page once
 * subscribed. Each omitted setting comes from its own call to Configuration.DEFAULT().
 */
package io.gallero.sdk.ui.view.interactor

import android.graphics.RectF
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageStorageProcessor
import java.io.IOException
import javax.inject.Inject
import net.doo.snap.lib.detector.PageAspectRatio
import net.doo.snap.util.log.LoggerProvider

class SaveTakenPictureUseCase @Inject constructor(private val draftSnapRepository: DraftPagesRepository) {

    fun saveTakenPicture(
        image: ByteArray,
        imageOrientation: Int = PageStorageProcessor.Configuration.DEFAULT().imageOrientation,
        imageScale: Float = PageStorageProcessor.Configuration.DEFAULT().imageScale,
        requiredAspectRatios: List<PageAspectRatio> = PageStorageProcessor.Configuration.DEFAULT().requiredAspectRatios,
        rectOfInterest: RectF = PageStorageProcessor.Configuration.DEFAULT().rectOfInterest,
        documentImageSizeLimit: PageStorageProcessor.Configuration.Size = PageStorageProcessor.Configuration.DEFAULT().documentImageSizeLimit
    ): Flowable<Page> = Flowable.create({ emitter ->
        try {
            // One page at most. An IOException is logged and swallowed, which leaves a completion
            // without an item.
            emitter.onNext(
                draftSnapRepository.addTakenPicture(
                    image,
                    imageOrientation,
                    imageScale,
                    requiredAspectRatios,
                    rectOfInterest,
                    documentImageSizeLimit
                )
            )
        } catch (e: IOException) {
            LoggerProvider.getLogger().logException(e)
        }
        // Completes in both outcomes. With DROP, the page is lost if no demand was requested.
        emitter.onComplete()
    }, BackpressureStrategy.DROP)
}
