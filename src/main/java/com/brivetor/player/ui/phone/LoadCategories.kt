/*
 * Extension that returns the activity's fetchCategories result directly, under another name.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamCategory

internal suspend fun PhoneBrowseActivity.loadCategories(): List<XtreamCategory> = fetchCategories()
