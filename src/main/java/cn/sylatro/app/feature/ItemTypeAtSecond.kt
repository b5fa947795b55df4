package cn.sylatro.app.feature

/**
 * Content-type callback by index for the second items() call inside TaxonomyScreen.
 */
class ItemTypeAtSecond(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
