/*
 * Shows one of four saved lists (favorites, history, continue watching, watch later) as a grid of
 * cards, with a row of tab pills built in code to switch between them. onCreate reads the starting
 * tab from the intent and then calls buildTabs and refresh. Each refresh reloads the list for
 * currentTab and installs a new adapter. Clicks reach the activity through listener objects that
 * call the static handlers in the companion objects. Tapping a card publishes the whole shown list
 * as the shared playlist and opens either a movie detail screen or the player.
 */
package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.I18n
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.UiScaleManager
import com.brivetor.player.data.UserLibrary
import java.util.Locale

/**
 * Favorites / History / Continue Watching / Watch-Later screen for phone.
 */
class PhoneLibraryActivity : AppCompatActivity() {

    /** Which of the user's saved lists is shown. */
    enum class LibTab(val key: String, val labelKey: String, val emptyKey: String) {
        /**
         * key is matched against the EXTRA_TAB value, and labelKey and emptyKey are I18n keys.
         * Declaration order matters: buildTabs adds pills in values() order, and
         * highlightActiveTab compares each pill's index with ordinal, so reordering entries
         * changes which pill lights up.
         */
        FAVORITES("favorites", "favorites", "lib_empty_favorites"),
        HISTORY("history", "history", "lib_empty_history"),
        CONTINUE("continue", "tab_continue", "lib_empty_continue"),
        WATCHLATER("watchlater", "tab_watch_later", "lib_empty_watchlater")
    }

    private var currentTab = LibTab.FAVORITES
    /**
     * Snapshot the current adapter was built from. Click and long-click positions index into this
     * list, so refresh replaces it and the adapter together.
     */
    private var items: List<LibraryItem> = emptyList()
    private lateinit var library: UserLibrary
    private lateinit var grid: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var tabsContainer: LinearLayout
    private var gridAdapter: LibraryGridAdapter? = null

    companion object {
        const val EXTRA_TAB = "tab"

        // Click handlers the dispatchers (LibraryClickListener, DialogButtonListener,
        // PreferenceDialogClickListener, PhoneMultiClickListener) call.
        @JvmStatic fun onBackClick(activity: PhoneLibraryActivity, view: View) = activity.finish()
        @JvmStatic fun onClearClick(activity: PhoneLibraryActivity, view: View) = activity.confirmClear()

        @JvmStatic fun onTabClick(activity: PhoneLibraryActivity, tab: LibTab, view: View) {
            // Tapping the tab that is already active does nothing; otherwise the strip is rebuilt
            // to recolor the pills and the grid is reloaded.
            if (activity.currentTab != tab) {
                activity.currentTab = tab
                activity.buildTabs()
                activity.refresh()
            }
        }

        @JvmStatic fun onRemoveConfirmed(activity: PhoneLibraryActivity, item: LibraryItem, dialog: DialogInterface, which: Int) {
            // which is not inspected because the removal dialog offers a single entry.
            activity.removeFromCurrentTab(item); activity.refresh()
        }

        @JvmStatic fun onClearHistoryConfirmed(activity: PhoneLibraryActivity, dialog: DialogInterface, which: Int) {
            val library = activity.library
            // Removes history entries one id at a time, whatever tab is showing; refresh then
            // redraws the current tab, which changes visibly only on the history tab.
            library.getHistory().forEach { library.removeFromHistory(it.id) }
            activity.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_library)
        I18n.apply(window.decorView)

        tabsContainer = findViewById(R.id.libTabs)
        grid = findViewById(R.id.libGrid)
        emptyView = findViewById(R.id.libEmpty)
        library = UserLibrary(this)

        // The extra carries a tab key; an unknown or missing key falls back to favorites.
        currentTab = LibTab.values()
            .firstOrNull { it.key == intent.getStringExtra(EXTRA_TAB) }
            ?: LibTab.FAVORITES

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(LibraryClickListener(this, 0))
        findViewById<TextView>(R.id.libClear).setOnClickListener(LibraryClickListener(this, 1))

        // Span count is computed here and again in onResume, so a change picked up on return
        // resizes the grid.
        val spanCount = UiScaleManager.calculateSpanCount(this, true, 0)
        grid.layoutManager = GridLayoutManager(this, spanCount)

        buildTabs()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        val updatedSpanCount = UiScaleManager.calculateSpanCount(this, true, 0)
        // The items are reloaded too (playing one changes history and progress), keeping the
        // grid's scroll position.
        val scroll = grid.layoutManager?.onSaveInstanceState()
        (grid.layoutManager as GridLayoutManager).spanCount = updatedSpanCount
        refresh()
        grid.layoutManager?.onRestoreInstanceState(scroll)
    }

    // ── Tab strip ───────────────────────────────────────────────────────

    private fun buildTabs() {
        // Clearing first lets buildTabs run again on each tab change without duplicating pills.
        tabsContainer.removeAllViews()
        LibTab.values().forEach { tab ->
            val pill = TextView(this).apply {
                text = I18n.t(this@PhoneLibraryActivity, tab.labelKey)
                textSize = 14f
                setPadding(dp(22), dp(9), dp(22), dp(9))
                isClickable = true
                setOnClickListener(PhoneMultiClickListener(this@PhoneLibraryActivity, 4, tab))
            }
            tabsContainer.addView(pill, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(6) })
        }
        highlightActiveTab()
    }

    private fun highlightActiveTab() {
        for (i in 0 until tabsContainer.childCount) {
            (tabsContainer.getChildAt(i) as? TextView)?.let { pill ->
                val active = i == currentTab.ordinal
                pill.setBackgroundResource(
                    if (active) R.drawable.bg_category_active else R.drawable.bg_search_view
                )
                pill.setTextColor(if (active) 0xFFF59E0B.toInt() else 0xFF9CA3AF.toInt())
            }
        }
    }

    // ── Data + grid ─────────────────────────────────────────────────────

    private fun loadItems(): List<LibraryItem> = when (currentTab) {
        LibTab.FAVORITES -> library.getFavorites()
        LibTab.HISTORY -> library.getHistory()
        LibTab.CONTINUE -> library.getContinueWatching()
        LibTab.WATCHLATER -> library.getWatchLater()
    }

    private fun refresh() {
        items = loadItems()
        // A fresh adapter is built instead of notifying the old one. Its list and the activity's
        // items are the same reference, so positions stay consistent.
        val adapter = LibraryGridAdapter(items, ::onItemClick, ::onItemLongClick)
        gridAdapter = adapter
        grid.adapter = adapter

        // An empty list hides the grid and shows the per-tab message from emptyKey.
        if (items.isEmpty()) {
            emptyView.text = I18n.t(this, currentTab.emptyKey)
            emptyView.visibility = View.VISIBLE
            grid.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            grid.visibility = View.VISIBLE
        }
    }

    /** Converts a [LibraryItem] back into a [Channel] for playback. The
     *  `streamType` string is mapped explicitly so series (SERIES) and radio
     *  (RADIO) keep their type; anything else becomes ChannelType.LIVE. */
    private fun LibraryItem.toChannel(): Channel {
        // Matching is exact and case-sensitive, so "Movie" or a null type both become LIVE.
        val mappedType = when (streamType) {
            "movie" -> ChannelType.MOVIE
            "series" -> ChannelType.SERIES
            "radio" -> ChannelType.RADIO
            else -> ChannelType.LIVE
        }
        val ext = url.substringAfterLast('.', "")
        return Channel(
            id = id,
            name = name,
            streamUrl = url,
            logoUrl = logo,
            type = mappedType,
            containerExtension = if (ext.isNotEmpty() && ext.length <= 4) ext else null,
            categoryId = category
        )
    }

    private fun onItemClick(position: Int) {
        // getOrNull guards a stale position. Items without a URL are ignored.
        val item = items.getOrNull(position) ?: return
        if (item.url.isBlank()) return

        // The whole visible list becomes PlaylistManager.currentPlaylist so the next screen can
        // move between neighbours. With duplicate ids, the first match wins. coerceAtLeast(0)
        // keeps a -1 from indexing the list.
        val channels = items.map { it.toChannel() }
        PlaylistManager.currentPlaylist = channels
        val currentIndex = channels.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        val channel = channels[currentIndex]

        // Movies go to the detail screen instead of straight to playback, carrying the same
        // playlist index.
        if (channel.type == ChannelType.MOVIE) {
            startActivity(Intent(this, PhoneMovieDetailActivity::class.java).apply {
                putExtra("movie_id", channel.id)
                putExtra("movie_name", channel.name)
                putExtra("movie_cover", channel.logoUrl)
                putExtra("movie_url", channel.streamUrl)
                putExtra("movie_ext", channel.containerExtension)
                putExtra("index", currentIndex)
            })
            return
        }

        startActivity(Intent(this, PhonePlayerActivity::class.java).apply {
            putExtra("channel_id", channel.id)
            putExtra("channel_name", channel.name)
            putExtra("stream_url", channel.streamUrl)
            // The enum name, for example "SERIES", is passed as a string.
            putExtra("channel_type", channel.type.name)
            putExtra("current_index", currentIndex)
            putExtra("container_ext", channel.containerExtension)
        })
    }

    private fun onItemLongClick(position: Int) {
        val item = items.getOrNull(position) ?: return
        val removeLabel = when (currentTab) {
            LibTab.FAVORITES -> I18n.t(this, "remove_favorite")
            LibTab.HISTORY -> I18n.t(this, "remove_from_history")
            LibTab.CONTINUE -> I18n.t(this, "remove_from_continue")
            LibTab.WATCHLATER -> I18n.t(this, "remove_from_list")
        }
        // Shows a one-entry list dialog titled with the item's name. Picking the entry is handled
        // by a PreferenceDialogClickListener that carries this item.
        AlertDialog.Builder(this)
            .setTitle(item.name)
            .setItems(arrayOf<CharSequence>(removeLabel), PreferenceDialogClickListener(this, 1, item))
            .setNegativeButton(I18n.t(this, "cancel"), null)
            .show()
    }

    private fun removeFromCurrentTab(item: LibraryItem) {
        when (currentTab) {
            // Favorites and watch later only expose toggles. The item is in the list, so toggling
            // it removes it. The other two lists remove by id.
            LibTab.FAVORITES -> library.toggleFavorite(item)
            LibTab.HISTORY -> library.removeFromHistory(item.id)
            LibTab.CONTINUE -> library.removeFromContinueWatching(item.id)
            LibTab.WATCHLATER -> library.toggleWatchLater(item)
        }
    }

    private fun confirmClear() {
        // The check is against history regardless of the current tab. With no history, a toast is
        // shown instead of the dialog.
        if (library.getHistory().isEmpty()) {
            Toast.makeText(this, I18n.t(this, "history_already_empty"), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(I18n.t(this, "clear_history_title"))
            .setMessage(I18n.t(this, "clear_history_confirm"))
            .setPositiveButton(I18n.t(this, "clear"), DialogButtonListener(this, 0))
            .setNegativeButton(I18n.t(this, "cancel"), null)
            .show()
    }

    /**
     * Converts dp to pixels, truncating. For example, 22 at density 2.625 gives 57.75, which
     * becomes 57.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Lean grid adapter for the library — item_phone_channel cells. */
    class LibraryGridAdapter(
        private val items: List<LibraryItem>,
        private val onClick: (Int) -> Unit,
        private val onLongClick: (Int) -> Unit
    ) : RecyclerView.Adapter<LibraryGridAdapter.VH>() {

        companion object {
            // Card handlers the dispatchers (PhoneMultiClickListener, PhoneBrowseLongClickListener)
            // call.
            @JvmStatic fun onCardClick(holder: VH, adapter: LibraryGridAdapter, view: View) =
                adapter.onClick(holder.bindingAdapterPosition)

            @JvmStatic fun onCardLongClick(holder: VH, adapter: LibraryGridAdapter, view: View): Boolean {
                // NO_POSITION means the holder is no longer bound to an item, for example during
                // removal. Returning false leaves the long press unconsumed.
                val pos = holder.bindingAdapterPosition
                return if (pos == RecyclerView.NO_POSITION) false
                else { adapter.onLongClick(pos); true }
            }
        }

        // Looks up the cell's views once per inflated card so binds can reuse them.
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = view.findViewById(R.id.ivChannelLogo)
            val fallback: TextView = view.findViewById(R.id.tvLogoFallback)
            val name: TextView = view.findViewById(R.id.tvChannelName)
            val meta: TextView = view.findViewById(R.id.tvChannelType)
            val badge: TextView = view.findViewById(R.id.tvBadge)
            val star: ImageView = view.findViewById(R.id.ivFavorite)
            val track: View = view.findViewById(R.id.progressTrack)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_phone_channel, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val density = holder.itemView.resources.displayMetrics.density
            // The value is multiplied by density, so it is treated as dp and turned into pixels.
            // Both the logo and the fallback get this height, so cards line up whether or not an
            // image exists.
            val cardHeightPx = (UiScaleManager.calculateCardHeight(holder.itemView.context, true) * density).toInt()
            
            holder.logo.layoutParams = holder.logo.layoutParams.apply { height = cardHeightPx }
            holder.fallback.layoutParams = holder.fallback.layoutParams.apply { height = cardHeightPx }
            holder.logo.scaleType = ImageView.ScaleType.CENTER_CROP

            holder.name.text = item.name

            // Library cards show only the image and name. These are hidden on every bind because
            // recycled holders may still have them visible.
            holder.meta.visibility = View.GONE
            holder.track.visibility = View.GONE
            holder.badge.visibility = View.GONE
            holder.star.visibility = View.GONE

            val logo = item.logo
            // Without a logo, up to two leading characters become uppercase initials, for example
            // "news 24" gives "NE". Locale.ROOT keeps casing independent of the device language.
            if (logo.isNullOrBlank()) {
                holder.logo.visibility = View.GONE
                holder.fallback.visibility = View.VISIBLE
                holder.fallback.text = item.name.take(2).uppercase(Locale.ROOT)
            } else {
                holder.logo.visibility = View.VISIBLE
                holder.fallback.visibility = View.GONE
                holder.logo.load(logo) {
                    crossfade(true)
                    placeholder(R.drawable.ic_channel_placeholder)
                    error(R.drawable.ic_channel_placeholder)
                }
            }

            holder.itemView.isClickable = true
            holder.itemView.isLongClickable = true
            // Listeners are set on each bind and hold the holder, not the position, so the
            // position is read at click time.
            holder.itemView.setOnClickListener(PhoneMultiClickListener(this, 5, holder))
            holder.itemView.setOnLongClickListener(PhoneBrowseLongClickListener(holder, 3, this))
        }
    }
}
