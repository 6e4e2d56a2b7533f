/*
 * Suspending helper that shows a menu by setting its Boolean state.
 */
package app.fenbevo.useless

import androidx.compose.runtime.MutableState

private suspend fun openCourseTimeRowMenu(menu: MutableState<Boolean>) {
    menu.value = true
}
