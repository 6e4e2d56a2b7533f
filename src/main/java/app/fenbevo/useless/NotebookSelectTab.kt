/*
 * Adapts a notebook into a plain function that passes each tab name to its selectTab.
 */
package app.fenbevo.useless

internal class NotebookSelectTab(private val notebook: Notebook) : (String) -> Unit {
    override fun invoke(name: String) = notebook.selectTab(name)
}
