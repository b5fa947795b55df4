/*
 * Maps every index of the list to a null content type, whatever the item holds.
 */
package cn.sylatro.app.feature

class ItemsIndexedContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item (bounds check) but assigns no content type
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
