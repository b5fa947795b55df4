/*
 * Adapts a per-item content-type function to index-based lookup over items.
 */
package cn.sylatro.app.feature

// 将下标映射为对应项的 contentType。
class RecipesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
