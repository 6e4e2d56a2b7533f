/*
 * Binds a notebook and a course so that a tap calls openCourse with both.
 */
package app.fenbevo.useless

import org.json.JSONObject

internal class ShelfRowClick(
    private val notebook: Notebook,
    private val course: JSONObject,
) : () -> Unit {
    override fun invoke() = openCourse(notebook, course)
}
