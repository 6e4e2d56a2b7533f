/*
 * A key function that ignores its item and always returns null.
 */
package app.fenbevo.useless

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
