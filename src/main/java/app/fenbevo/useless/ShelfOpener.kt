/*
 * A no-argument callback that calls notebook.go with "Shelf" and the shelf's "id" text.
 */
package app.fenbevo.useless

import org.json.JSONObject

internal class ShelfOpener(
    private val notebook: Notebook,
    private val shelf: JSONObject,
) : () -> Unit {
    override fun invoke() = notebook.go("Shelf", shelf.text("id"))
}
