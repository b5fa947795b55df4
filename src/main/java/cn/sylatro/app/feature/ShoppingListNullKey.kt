package cn.sylatro.app.feature

// Default key selector: no explicit key for any item.
class ShoppingListNullKey : Function1<Any?, Nothing?> {
    /**
     * A null key for every item leaves the list on its default position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
