package app.fenbevo.useless

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Animation state for a stamp landing.
class StampMotion {
    val drop = Animatable(0f)
    val ring = Animatable(0f)
    val thud = Animatable(0f)

    var shown by mutableStateOf(false)
        private set

    // True when the reduced-motion variant is played.
    var reduced by mutableStateOf(false)
        private set

    /**
     * coroutineScope returns only after every launched animation ends. The full variant takes at
     * least 170 + 950 ms, the reduced one at least 150 + 900 ms.
     */
    suspend fun play(reduce: Boolean, impact: () -> Unit) = coroutineScope {
        reduced = reduce
        shown = true
        if (!reduce) {
            launch { drop.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 685f)) }
            // impact fires 170 ms into the drop spring, while the drop is still moving.
            delay(170)
            impact()
            // Ring and thud start together at the moment of impact.
            launch { ring.animateTo(1f, tween(420, easing = LinearOutSlowInEasing)) }
            launch {
                // thud jumps to 2.5 in 50 ms, then springs back to 0.
                thud.animateTo(2.5f, tween(50))
                thud.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 630f))
            }
            delay(950)
        } else {
            drop.animateTo(1f, tween(150))
            impact()
            delay(900)
        }
    }

    // Shows the stamp already in place, without animation.
    suspend fun landed() {
        shown = true
        // Only drop snaps to 1, so ring and thud keep their current values.
        drop.snapTo(1f)
    }
}
