/*
 * Pairs a display title with a download address; Release.sources builds these.
 */
package cn.sylatro.app.core.update

data class DownloadSource(
    val title: String,
    val url: String,
)
