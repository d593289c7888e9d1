/*
 * Selector that returns a category's categoryName unchanged, usable wherever a (XtreamCategory) ->
 * String is expected.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamCategory

internal object CategoryNameSelector : (XtreamCategory) -> String {
    override fun invoke(category: XtreamCategory): String = category.categoryName
}
