package cn.sylatro.app.feature

// Default content type selector: no content type for any item.
class ShoppingListNullType : Function1<Any?, Nothing?> {
    /**
     * A null type for every item puts all rows under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
