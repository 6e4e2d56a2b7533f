/*
 * Shows the outline only when the notebook already holds data; otherwise the flag is left as it
 * is.
 */
package app.fenbevo.useless

import androidx.compose.runtime.MutableState

internal suspend fun showOutlineIfLoaded(m: Notebook, outline: MutableState<Boolean>) {
    m.data?.let { outline.value = true }
}
