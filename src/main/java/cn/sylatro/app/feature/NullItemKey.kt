package cn.sylatro.app.feature

/**
 * Ignores its argument and always returns null, whatever the item.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
