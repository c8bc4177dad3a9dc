// Stand-in for a Firebase StorageReference (not served here): a path to a file in the local storage folder.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import java.io.File
import java.io.InputStream

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file get() = File(storage.root, path)

    /** The reference at [childPath] below this one ("a" + "b/c.jpg" -> "a/b/c.jpg"). */
    fun child(childPath: String): StorageReference {
        val parts = (path.split('/') + childPath.split('/')).filter { it.isNotEmpty() }
        return StorageReference(storage, parts.joinToString("/"))
    }

    /** Copies the bytes at [uri] (file: or content:) to this path; fails if they can't be read. */
    fun putFile(uri: Uri): UploadTask {
        val task = UploadTask()
        try {
            val input = open(uri) ?: throw StorageException("Cannot read $uri")
            file.parentFile?.mkdirs()
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            task.complete(UploadTask.TaskSnapshot())
        } catch (e: Exception) {
            task.fail(e as? StorageException ?: StorageException("Upload of $uri failed: ${e.message}", e))
        }
        return task
    }

    /** A file: Uri of the stored copy; fails if nothing was stored here. */
    val downloadUrl: Task<Uri>
        get() = taskOf {
            val f = file
            if (!f.isFile) throw StorageException("Object does not exist at location: $path")
            Uri.fromFile(f)
        }

    private fun open(uri: Uri): InputStream? =
        if (uri.scheme == "file") uri.path?.let { File(it).inputStream() }
        else ActivityThread.currentApplication()?.contentResolver?.openInputStream(uri)
}
