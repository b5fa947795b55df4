/*
 * Gives every item the same null content type.
 */
package cn.sylatro.app.feature

// 默认的 contentType：对任何项都返回 null。
object RecipesNullItem : (Any?) -> Any? {
    /**
     * Ignores its argument.
     */
    override operator fun invoke(item: Any?): Any? = null
}
