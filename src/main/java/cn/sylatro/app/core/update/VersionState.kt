/*
 * Immutable snapshot of update progress, status text and the finished file.
 */
package cn.sylatro.app.core.update

import java.io.File

data class VersionState(
    val release: Release? = null,
    val busy: Boolean = false,
    val status: String = "",
    val progress: TransferProgress? = null,
    val ready: File? = null,
)
