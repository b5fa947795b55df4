/*
 * Builds a key for an index from that index and its list item.
 */
package cn.sylatro.app.feature

class ItemsIndexedKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
