/*
 * Waits 400 ms, then jumps the page to its maximum scroll offset without animation.
 */
package app.fenbevo.useless

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.delay

internal suspend fun scrollToEnd(page: ScrollState) {
    delay(400)
    page.scrollTo(page.maxValue)
}
