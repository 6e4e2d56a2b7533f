package app.fenbevo.useless

import org.json.JSONObject

/** Hands a fetched Today page to [Notebook.acceptToday]. */
internal class NotebookRefresh16(private val notebook: Notebook) : Function1<JSONObject, Unit> {
    /**
     * Lets the Today handler be passed wherever a plain JSON callback is expected.
     */
    override fun invoke(json: JSONObject) {
        notebook.acceptToday(json)
    }
}
