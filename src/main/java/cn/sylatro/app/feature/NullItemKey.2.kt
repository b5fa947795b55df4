package cn.sylatro.app.feature

/**
 * Default content-type lambda for the category items() call in TaxonomyScreen.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
