/*
 * A category record that Gson fills from snake_case JSON keys; parentId is 0 when its key is
 * absent.
 */
package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("parent_id") val parentId: Int = 0
)
