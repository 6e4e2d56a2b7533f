/*
 * A per-index content-type lookup that always returns null.
 */
package app.fenbevo.useless

private class NullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The list is still indexed, so an out-of-range index throws.
        items[i]
        return null
    }
}
