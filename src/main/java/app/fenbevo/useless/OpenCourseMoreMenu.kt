/*
 * Opens the course's more menu by setting its shown flag to true.
 */
package app.fenbevo.useless

import androidx.compose.runtime.MutableState

internal suspend fun openCourseMoreMenu(menu: MutableState<Boolean>) { menu.value = true }
