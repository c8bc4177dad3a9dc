// Stand-in for a Firebase Storage UploadTask (not served here): the task of one putFile copy.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

/**
 * Extends Task directly here; Firebase's UploadTask extends StorageTask.
 */
class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    /** The finished upload. */
    class TaskSnapshot internal constructor()
}
