/*
 * Pairs a course JSON with an optional commitment under a group name, and builds its progress
 * label from the two.
 */
package app.fenbevo.useless

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

data class ListedCourse(val group: String, val course: JSONObject, val commitment: JSONObject?) {
    @Composable
    fun progress(): String {
        val total = course.optInt("lessons")
        // Without a commitment only the count shows. For running, done 3 of 10 shows position 4,
        // capped at the total.
        val done = commitment?.optInt("done") ?: return stringResource(R.string.lesson_count, total)
        return when (group) {
            "running" -> stringResource(R.string.lesson_position, minOf(done + 1, total), total)
            "stopped" -> stringResource(R.string.stopped_lesson, done, total)
            else -> stringResource(R.string.lesson_count, total)
        }
    }
}
