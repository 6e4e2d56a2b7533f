/*
 * Suspends until the press ends: true if released, false if cancelled.
 */
package app.fenbevo.useless

import androidx.compose.foundation.gestures.PressGestureScope

suspend fun awaitRelease(scope: PressGestureScope): Boolean = scope.tryAwaitRelease()
