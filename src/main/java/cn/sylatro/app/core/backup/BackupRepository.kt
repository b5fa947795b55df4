/*
 * Contract for exporting app data to a Uri and restoring from one.
 */
package cn.sylatro.app.core.backup

import android.net.Uri

interface BackupRepository {
    suspend fun export(uri: Uri)
    suspend fun restore(uri: Uri): Int
}
