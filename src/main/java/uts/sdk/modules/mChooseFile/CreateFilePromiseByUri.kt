/*
 * Turns one picked URI into a local copy inside a promise. The name is the provider's display
 * name, else the URI's last path segment, else "file". Each copy gets its own new temp directory
 * under the cache, so equal names never overwrite each other. The size is the byte count that
 * copyTo returns.
 */
package uts.sdk.modules.mChooseFile

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import java.io.File
import java.nio.file.Files

/**
 * Copies the picked file into its own folder of the app's cache directory, keeping its display
 * name, and resolves with the copy; rejects when the URI can't be opened or read.
 */
fun createFilePromiseByUri(uri: Uri, contentResolver: ContentResolver): UTSPromise<MChooseFileItem> {
    return UTSPromise<MChooseFileItem> { resolve, reject ->
        try {
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "file"
            val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("cannot open $uri")
            val dir = Files.createTempDirectory(UTSAndroid.getAppContext()!!.cacheDir.toPath(), "mChooseFile").toFile()
            val copy = File(dir, name)
            val size = input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            resolve(MChooseFileItem(name, size, contentResolver.getType(uri) ?: "", copy.absolutePath))
        } catch (e: Throwable) {
            // Every failure, from the open check above to a null app context, rejects with the raw
            // Throwable.
            reject(e)
        }
    }
}
