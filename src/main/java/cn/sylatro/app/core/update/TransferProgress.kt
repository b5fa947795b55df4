/*
 * Carries one progress report: source, bytes received, rate per second and a note.
 */
package cn.sylatro.app.core.update

data class TransferProgress(
    val source: String,
    val received: Long,
    val bytesPerSecond: Long,
    val note: String,
)
