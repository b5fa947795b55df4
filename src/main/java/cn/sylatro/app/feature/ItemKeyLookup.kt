/*
 * Turns a list index into the key lambda's result for that item.
 */
package cn.sylatro.app.feature

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
