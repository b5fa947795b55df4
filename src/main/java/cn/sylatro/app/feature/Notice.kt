/*
 * Pairs a message's text with an optional suspending callback, which is null by default.
 */
package cn.sylatro.app.feature

data class Notice(val text: String, val undo: (suspend () -> Unit)? = null)
