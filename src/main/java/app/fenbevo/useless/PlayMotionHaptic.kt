package app.fenbevo.useless

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Plays the stamp motion, honouring the system reduced-motion setting, with a
 * long-press haptic.
 */
internal suspend fun playMotionHaptic(
    motion: StampMotion,
    ctx: Context,
    haptics: HapticFeedback,
) = motion.play(reducedMotion(ctx)) {
    // Passed to play as its callback, so play decides whether and when the haptic fires.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
}
