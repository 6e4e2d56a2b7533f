/*
 * A no-argument callback that calls notebook.go with "Course" and the course's "id" text.
 */
package app.fenbevo.useless

import org.json.JSONObject

private class CourseOpener(
    private val notebook: Notebook,
    private val course: JSONObject,
) : () -> Unit {
    override fun invoke() = notebook.go("Course", course.text("id"))
}
