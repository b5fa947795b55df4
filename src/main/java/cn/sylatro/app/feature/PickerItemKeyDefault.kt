/*
 * Key function that gives every picker item a null key.
 */
package cn.sylatro.app.feature

private object PickerItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
