package app.fenbevo.useless

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class NotificationChoiceOnPauseOrDispose(private val owner: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Called once per pause or dispose; the only work is casting the scope to LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        owner as LifecycleOwner
    }
}
