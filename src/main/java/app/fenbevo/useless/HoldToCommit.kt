package app.fenbevo.useless

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.withTimeoutOrNull

// Runs the action only when the press is held for 1.5 s without being released.
suspend fun holdToCommit(scope: PressGestureScope, pressing: MutableState<Boolean>, action: State<() -> Unit>) {
    pressing.value = true
    try {
        // Null only when 1.5 s pass first; an early release or a cancel never commits.
        if (withTimeoutOrNull(1_500) { awaitRelease(scope) } == null) action.value.invoke()
    } finally {
        // Resets even when the coroutine is cancelled.
        pressing.value = false
    }
}
