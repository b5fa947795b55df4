package cn.sylatro.app.feature

/** 通知里的撤销入口：执行 notice 携带的撤销动作（notice.undo 为空则无事发生）。 */
suspend fun undoNotice(notice: Notice) {
    // Runs the undo on the caller's coroutine, so its failures reach the caller.
    notice.undo?.invoke()
}
