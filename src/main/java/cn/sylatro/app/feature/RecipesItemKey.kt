/*
 * Adapts a per-item key function to index-based lookup.
 */
package cn.sylatro.app.feature

// 将下标映射为对应项的 key。
class RecipesItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if i is outside items.
     */
    override operator fun invoke(i: Int): Any? = key(items[i])
}
