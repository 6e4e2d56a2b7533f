package app.fenbevo.useless

import android.content.Context
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Runs the stamp motion on the given frame clock; without one, in the caller's
 * context.
 */
internal suspend fun playMotionWithClock(
    clock: MonotonicFrameClock?,
    motion: StampMotion,
    ctx: Context,
    haptics: HapticFeedback,
) = withContext(clock ?: EmptyCoroutineContext) {
    // EmptyCoroutineContext leaves the caller's context as is. A given clock replaces any frame
    // clock already there, so the motion's frames follow it.
    playMotionHaptic(motion, ctx, haptics)
}
