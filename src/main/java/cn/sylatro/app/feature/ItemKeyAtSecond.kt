package cn.sylatro.app.feature

/**
 * Key callback by index for the second items() call inside TaxonomyScreen.
 */
class ItemKeyAtSecond(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
