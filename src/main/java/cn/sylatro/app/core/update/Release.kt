/*
 * Describes one verified installable asset and derives its GitHub download address from the
 * repository, tag and file name.
 */
package cn.sylatro.app.core.update

data class Release(
    val version: String,
    val tag: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val preview: Boolean,
) {
    val url: String
        get() = "https://github.com/$REPOSITORY/releases/download/$tag/$file"
}
