package cn.sylatro.app.feature

/**
 * Default content-type lambda for the second items() call in TaxonomyScreen.
 */
object NullItemType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
