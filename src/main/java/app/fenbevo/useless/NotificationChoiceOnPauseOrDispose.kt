package app.fenbevo.useless

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class NotificationChoiceOnPauseOrDispose(private val owner: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Called once per pause or dispose; there is nothing to undo.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
