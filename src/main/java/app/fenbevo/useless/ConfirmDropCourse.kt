/*
 * Raises the drop-course confirmation by setting its flag to true.
 */
package app.fenbevo.useless

import androidx.compose.runtime.MutableState

internal suspend fun confirmDropCourse(confirm: MutableState<Boolean>) { confirm.value = true }
