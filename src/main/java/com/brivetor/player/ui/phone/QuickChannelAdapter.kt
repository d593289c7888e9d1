/*
 * Shows channels in a RecyclerView, narrows them by a name search, and marks the channel whose id
 * matches activeChannelId with a badge, amber text and an outlined background. allChannels holds
 * the full list and items holds the rows on screen. Clicks report the channel's index in the full
 * list.
 */
package com.brivetor.player.ui.phone

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.Channel

class QuickChannelAdapter(
    private var allChannels: List<Channel>,
    private var activeChannelId: String,
    private val onChannelClick: (Channel, Int) -> Unit
) : RecyclerView.Adapter<QuickChannelAdapter.ViewHolder>() {

    /**
     * Starts as the full list; filter and updateList replace it.
     */
    private var items: List<Channel> = allChannels

    fun updateList(channels: List<Channel>, activeId: String) {
        allChannels = channels
        activeChannelId = activeId
        // A new list clears any active search, so the caller must call filter again to keep one.
        items = channels
        notifyDataSetChanged()
    }

    fun setActive(channelId: String) {
        activeChannelId = channelId
        // Everything is rebound because the adapter does not track which rows held the old and new
        // ids.
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        val q = query.trim()
        // A blank or whitespace-only query restores the full list; otherwise names are matched
        // case-insensitively, so "  news " matches "BBC News".
        items = if (q.isEmpty()) allChannels
        else allChannels.filter { it.name.contains(q, ignoreCase = true) }
        notifyDataSetChanged()
    }

    fun getActivePosition(): Int {
        // Returns -1 when the active channel is filtered out or absent.
        return items.indexOfFirst { it.id == activeChannelId }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quick_channel, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ch = items[position]
        val isActive = ch.id == activeChannelId

        holder.tvName.text = ch.name
        holder.tvName.setTextColor(if (isActive) 0xFFF59E0B.toInt() else Color.WHITE)

        // Logo
        if (!ch.logoUrl.isNullOrBlank()) {
            holder.ivLogo.load(ch.logoUrl) {
                placeholder(R.drawable.ic_channel_placeholder)
                error(R.drawable.ic_channel_placeholder)
            }
        } else {
            holder.ivLogo.setImageResource(R.drawable.ic_channel_placeholder)
        }

        // Highlight the active channel
        if (isActive) {
            holder.tvBadge.visibility = View.VISIBLE
            holder.itemView.background = GradientDrawable().apply {
                setColor(0x28F59E0B)
                // A 1dp stroke in pixels, truncated, so at density 2.75 it is 2 px.
                setStroke((1 * holder.itemView.resources.displayMetrics.density).toInt(), 0xFFF59E0B.toInt())
                cornerRadius = 8 * holder.itemView.resources.displayMetrics.density
            }
        } else {
            holder.tvBadge.visibility = View.GONE
            // Recycled holders may still carry the active badge and background, so both are reset
            // here.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }

        holder.itemView.setOnClickListener {
            // The index is in allChannels, not the filtered rows, and indexOf finds the first
            // equal channel; if none is found, the bound position is used.
            val realPos = allChannels.indexOf(ch).takeIf { it >= 0 } ?: position
            onChannelClick(ch, realPos)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView   = view.findViewById(R.id.ivQuickChannelLogo)
        val tvName: TextView    = view.findViewById(R.id.tvQuickChannelName)
        val tvBadge: TextView   = view.findViewById(R.id.tvQuickPlayingBadge)
    }
}
