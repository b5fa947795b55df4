package cn.sylatro.app.feature

/**
 * Ignores its argument and always returns null, whatever the item. It serves as the default
 * content-type lambda for the category items() call in TaxonomyScreen.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
