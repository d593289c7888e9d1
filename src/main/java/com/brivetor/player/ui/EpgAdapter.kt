/*
 * Renders a list of EPG listings in a RecyclerView, with behaviour injected through four optional
 * lambdas. submitList swaps the whole list, and each bind derives a time label, live colour,
 * dimming and reminder button state from the listing's start and stop seconds. Each click is
 * wrapped in an EpgClickListener carrying a kind code, and the companion handlers then call the
 * matching optional callback.
 */
package com.brivetor.player.ui

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.R
import com.brivetor.player.data.XtreamEpgListing
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * With no canCatchUp, no listing is treated as archived. A null onReminderClick hides the reminder
 * button on every row, and a null onClick makes row taps do nothing.
 */
class EpgAdapter(
    private val canCatchUp: (XtreamEpgListing) -> Boolean = { false },
    private val onClick: ((XtreamEpgListing) -> Unit)? = null,
    private val onReminderClick: ((XtreamEpgListing) -> Unit)? = null,
    private val isReminderSet: ((XtreamEpgListing) -> Boolean)? = null
) : RecyclerView.Adapter<EpgAdapter.EpgViewHolder>() {

    private var items: List<XtreamEpgListing> = emptyList()
    // Both formats use the device's default locale and time zone and are created once for each
    // adapter.
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFmt  = SimpleDateFormat("EEE HH:mm", Locale.getDefault())

    class EpgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time  : TextView  = view.findViewById(R.id.tvEpgTime)
        val title : TextView  = view.findViewById(R.id.tvEpgTitle)
        val btnReminder: ImageView = view.findViewById(R.id.btnEpgReminder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder {
        return EpgViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_epg_program, parent, false))
    }

    override fun getItemCount(): Int = items.size

    fun submitList(list: List<XtreamEpgListing>) {
        items = list
        // Every visible row is rebound, because no diffing is done.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        val item = items[position]
        // Seconds become milliseconds as a Long, so 1_700_000_000 s becomes 1_700_000_000_000 ms
        // without Int overflow.
        val startMs = item.startSec() * 1000L
        val stopMs  = item.stopSec()  * 1000L

        val now     = System.currentTimeMillis()
        val today   = startMs > 0 && DateUtils.isToday(startMs)

        // A listing starting today at 20:00 and ending at 21:00 shows "20:00 - 21:00". On another
        // day a weekday is prefixed, for example "Tue 20:00 - 21:00". Without valid timestamps the
        // raw start and end strings are used, and nulls show as empty.
        val timeStr = if (startMs > 0 && stopMs > 0) {
            val startFmt = if (today) timeFmt.format(java.util.Date(startMs))
                           else dayFmt.format(java.util.Date(startMs))
            val stopFmt  = timeFmt.format(java.util.Date(stopMs))
            "$startFmt - $stopFmt"
        } else {
            "${item.start ?: ""} - ${item.end ?: ""}"
        }

        val hasArchive = canCatchUp(item)

        // When both timestamps are 0, now is never below stopMs and never below startMs, so the
        // listing is neither live nor future.
        val isLive = now >= startMs && now < stopMs
        val isFuture = startMs > now

        holder.time.text = if (hasArchive) "⏪ $timeStr" else timeStr
        holder.title.text = item.title
        holder.title.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (isLive) R.color.gold_light else R.color.text_primary
            )
        )
        // Only listings with a positive stop time already passed are dimmed, and catch-up listings
        // stay fully opaque.
        holder.itemView.alpha = if (stopMs in 1L until now && !hasArchive) 0.5f else 1f

        // Reminder button: only for future programmes
        if (isFuture && onReminderClick != null) {
            holder.btnReminder.visibility = View.VISIBLE
            // Comparing with true treats a missing isReminderSet callback as reminder off.
            val reminderOn = isReminderSet?.invoke(item) == true
            holder.btnReminder.setColorFilter(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (reminderOn) R.color.gold_primary else R.color.text_muted
                )
            )
            holder.btnReminder.setOnClickListener(EpgClickListener(this, item, 0))
        } else {
            // Holders are recycled, so the button is hidden and its listener cleared; otherwise a
            // reused row would act on the previous listing.
            holder.btnReminder.visibility = View.GONE
            holder.btnReminder.setOnClickListener(null)
        }

        // The row listener is set even when onClick is null.
        holder.itemView.setOnClickListener(EpgClickListener(this, item, 1))
    }

    companion object {
        // Handlers of EpgClickListener: kind 0 is the reminder button, any other kind the row.
        @JvmStatic fun handleReminderClick(adapter: EpgAdapter, listing: XtreamEpgListing, v: View) {
            // The companion can read the private callbacks of the adapter it is given.
            adapter.onReminderClick?.invoke(listing)
        }
        @JvmStatic fun handleItemClick(adapter: EpgAdapter, listing: XtreamEpgListing, v: View) {
            adapter.onClick?.invoke(listing)
        }
    }
}
