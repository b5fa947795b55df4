package cn.sylatro.app.feature

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job

// A tap closes the picker, but is ignored while a submission is still active.
private suspend fun PointerInputScope.detectShoppingPickerTaps(close: () -> Unit, submission: MutableState<Job?>) =
    detectTapGestures(onTap = {
        val job = submission.value
        if (job == null || !job.isActive) close()
    })
