/*
 * Formats a tag for display as its name prefixed with "#".
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.Tag

internal object TagLabel : (Tag) -> CharSequence {
    override fun invoke(tag: Tag): CharSequence = "#${tag.name}"
}
