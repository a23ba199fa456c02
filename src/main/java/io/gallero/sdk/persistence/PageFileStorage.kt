/*
 * Maps a page id and image kind to a file under pages/<id> in the app's files dir, and deletes a
 * page by removing that folder. Looking up a file creates the page folder as a side effect.
 */
package io.gallero.sdk.persistence

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import javax.inject.Inject

/**
 * Keeps the images of each page as JPEG files in a folder of its own under the app's files dir.
 */
class PageFileStorage @Inject constructor(private val context: Context) {

    /**
     * Each page folder holds at most these two fixed file names: the taken picture and the
     * processed document.
     */
    enum class PageFileType(val fileName: String) {
        ORIGINAL("original.jpg"),
        DOCUMENT("document.jpg")
    }

    /**
     * mkdirs runs on every lookup, so even asking for a path, preview URIs included, creates the
     * page folder.
     */
    fun getImageFile(pageId: String, type: PageFileType): File =
            File(File(File(context.filesDir, "pages"), pageId).apply { mkdirs() }, type.fileName)

    fun getPreviewImageURI(pageId: String, type: PageFileType): Uri = Uri.fromFile(getImageFile(pageId, type))

    @Throws(IOException::class)
    fun removePage(pageId: String) {
        val folder = File(File(context.filesDir, "pages"), pageId)
        // A page with no folder is not an error; only a folder that exists but can't be fully
        // deleted throws.
        if (folder.exists() && !folder.deleteRecursively()) {
            throw IOException("Page files can't be deleted: $folder")
        }
    }
}
