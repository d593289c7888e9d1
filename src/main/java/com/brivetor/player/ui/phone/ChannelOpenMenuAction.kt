/*
 * Menu action for a channel grid cell. It turns the holder's current adapter position into a
 * channel and opens PhoneContextMenu for it. When the menu's callback runs, favIds is rebuilt from
 * UserLibrary, and then the content is either reloaded or the grid is redrawn.
 */
package com.brivetor.player.ui.phone

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.data.UserLibrary

internal class ChannelOpenMenuAction(
    private val holder:   PhoneBrowseActivity.ChannelGridAdapter.VH,
    private val adapter:  PhoneBrowseActivity.ChannelGridAdapter,
    private val context:  Context,
    private val activity: PhoneBrowseActivity
) : () -> Unit {
    override fun invoke() {
        // A holder that is not bound reports NO_POSITION, and the action then does nothing.
        val idx = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return
        // getOrNull returns quietly if the position lies past the end of items.
        val ch = adapter.items.getOrNull(idx) ?: return
        PhoneContextMenu.show(context, ch) {
            // Clearing before refilling makes favIds match the stored favorites exactly, so
            // removed favorites drop out.
            adapter.favIds.clear()
            adapter.favIds.addAll(UserLibrary(activity).getFavorites().map { it.id })
            // A selected category starting with "sp_" reloads content; any other category, or null
            // (the comparison gives false), only redraws with the new favIds.
            if (activity.selectedCategory?.startsWith("sp_") == true) {
                activity.loadContent()
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }
}
