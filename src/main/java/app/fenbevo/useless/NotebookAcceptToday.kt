package app.fenbevo.useless

import org.json.JSONObject

/** Hands a fetched Today page to [Notebook.acceptToday]. */
internal class NotebookAcceptToday(private val notebook: Notebook) : (JSONObject) -> Unit {
    /**
     * Lets the Today handler be passed wherever a plain JSON callback is expected.
     */
    override fun invoke(json: JSONObject) {
        notebook.acceptToday(json)
    }
}
