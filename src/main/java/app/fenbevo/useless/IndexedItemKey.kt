/*
 * Turns a key function of index and item into one that takes only an index.
 */
package app.fenbevo.useless

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
