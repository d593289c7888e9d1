/*
 * Lets the user browse the live, movie and series catalogues of the active playlist, either as a
 * feed of category rows or as a grid of one category. onCreate sets up the layout for the current
 * orientation, and onResume starts the first load: refreshSpecialRows rebuilds the library rows,
 * redraws the category bar and calls loadContent. loadContent runs the network or parser work on
 * Dispatchers.IO and hands the result to showFeed or showGrid on the main thread. Both of those
 * write the shared state (categoryRows, counts, adultCatIds, gridItems), and the adapters and
 * click handlers read it back. Listener classes send clicks to the companion's static handlers,
 * which call back into the activity.
 */
package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.CategoryManager
import com.brivetor.player.data.CategorySortMode
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelNameFilter
import com.brivetor.player.data.ChannelSortMode
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.I18n
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.M3UItem
import com.brivetor.player.data.M3UParser
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.UiScaleManager
import com.brivetor.player.data.UserLibrary
import com.brivetor.player.data.XtreamCategory
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.data.XtreamSeries
import com.brivetor.player.data.XtreamStream
import com.brivetor.player.databinding.ActivityPhoneBrowseBinding
import com.brivetor.player.databinding.DialogCategorySheetBinding
import com.brivetor.player.databinding.ItemCategoryBinding
import com.brivetor.player.databinding.ItemPhoneChannelBinding
import com.brivetor.player.databinding.ItemPhoneFeedLiveBinding
import com.brivetor.player.databinding.ItemPhoneFeedPosterBinding
import com.brivetor.player.databinding.ItemPhoneFeedRowBinding
import com.brivetor.player.databinding.ItemPhoneHeroBinding
import com.brivetor.player.firebase.RemoteConfigManager
import com.brivetor.player.monetize.Ads
import com.brivetor.player.monetize.Billing
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Live TV / movies / series by category. The "tab" extra ("live", "movies" or "series") picks the
 * first tab. "All categories" shows a feed (a hero and one row per category); a category, or one
 * of the library's "sp_" rows, shows a grid. Categories come from the Xtream panel, or from the
 * M3U groups of the tab's detected type, without the hidden ones and in the tab's sort order.
 * While adult content is hidden, adult categories stay out of the feed and open only with the PIN.
 */
class PhoneBrowseActivity : AppCompatActivity() {

    /** The three tabs; [key] is the tab key of CategoryManager, UserLibrary and PhoneSearchActivity. */
    enum class TabType(val key: String, val labelRes: Int, val type: ChannelType) {
        /**
         * The ChannelType is what fetchCategories uses to pick the M3U groups of this tab.
         */
        LIVE("live", R.string.category_live_tv, ChannelType.LIVE),
        MOVIES("movies", R.string.category_movies, ChannelType.MOVIE),
        SERIES("series", R.string.category_series, ChannelType.SERIES);

        companion object {
            /** An unknown or missing key opens live TV. */
            fun fromKey(key: String?): TabType = entries.firstOrNull { it.key == key } ?: LIVE
        }
    }

    /** A category as chips, sidebar and sheet show it; ids starting "sp_" are library rows. */
    class CategoryRow(val id: String, val name: String, val count: Int = 0)

    /** One feed row: the category it opens and its first items. */
    class FeedRow(val title: String, val row: CategoryRow, val items: List<Channel>)

    /**
     * Bound in onCreate; every other method assumes onCreate has run.
     */
    private lateinit var b: ActivityPhoneBrowseBinding
    /**
     * Null when PlaylistManager has no Xtream client; loadContent then takes the M3U path or shows
     * playlist_not_found.
     */
    private var client: XtreamClient? = null
    /**
     * Read once in onCreate; it decides between the sidebar and the chips, the grid's span
     * argument, and whether showGrid fills the preview.
     */
    private var landscape = false
    /**
     * Public because FeedAdapter and the companion handlers read it, for example to choose live or
     * poster cards.
     */
    var currentTab = TabType.LIVE

    /** The selected category id; null is "all categories" (the feed). */
    var selectedCategory: String? = null
    /**
     * The tab's categories with their item counts, filled by showFeed or reloadCategories and
     * emptied by switchTab.
     */
    private var categoryRows: List<CategoryRow> = emptyList()
    /**
     * Only library rows that hold at least one item of this tab.
     */
    private var specialRows: List<CategoryRow> = emptyList()
    /**
     * Category id to item count from the last feed. The "All" row shows the sum, and a channel
     * listed in two M3U groups counts once in each, so one such channel adds 2.
     */
    private var counts: Map<String, Int> = emptyMap()
    @Volatile private var adultCatIds: Set<String> = emptySet()
    /**
     * The list the grid shows; onItemClick and onItemFocus index into it, and the feed empties it
     * so a stale focus shows nothing.
     */
    private var gridItems: List<Channel> = emptyList()
    /**
     * The running load, cancelled when a new load starts.
     */
    private var loadJob: Job? = null
    /**
     * Raised by every loadContent call; a finished load is shown only if its number is still the
     * latest, so an older result never replaces a newer one.
     */
    private var loadId = 0

    /**
     * No content is loaded here; onResume, which always follows, makes the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before isRtl and any I18n.t lookup.
        I18n.init(this)
        if (I18n.isRtl(this)) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        b = ActivityPhoneBrowseBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Runs after setContentView, because the inflated views must exist before their tagged
        // labels can be translated.
        I18n.apply(window.decorView)
        client = PlaylistManager.getXtreamClient(this)
        currentTab = TabType.fromKey(intent.getStringExtra("tab"))

        // Landscape has the category sidebar and the preview panel; portrait the picker and chips.
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Only one of the portrait bar and the sidebar is visible; the divider and the preview
        // panel follow the sidebar.
        b.categoryBarPortrait.visibility = if (landscape) View.GONE else View.VISIBLE
        b.categorySidebar.visibility = if (landscape) View.VISIBLE else View.GONE
        b.sidebarDivider.visibility = b.categorySidebar.visibility
        b.previewPanel.visibility = b.categorySidebar.visibility
        // The sidebar gets its layout manager even in portrait, because renderCategories always
        // sets its adapter.
        b.categorySidebar.layoutManager = LinearLayoutManager(this)

        b.btnOpenSettings.setOnClickListener(PhoneBrowseClickListener(this, 0))
        b.btnCategoryPicker.setOnClickListener(PhoneBrowseClickListener(this, 1))
        b.btnChannelSort.setOnClickListener(PhoneBrowseClickListener(this, 2))
        b.btnBackDashboard.setOnClickListener(PhoneBrowseClickListener(this, 3))
        b.btnOpenSearch.setOnClickListener(PhoneBrowseClickListener(this, 4))

        // The tab pills need currentTab, which is set above.
        buildTabs()
        syncAdUi()
    }

    override fun onResume() {
        super.onResume()
        // The library may have changed in the player or a detail screen; this also makes the
        // first load.
        refreshSpecialRows()
    }

    // ── Source ───────────────────────────────────────────────────────────

    fun isM3u(): Boolean = PlaylistManager.isM3uPlaylist(this)

    fun getM3uUrl(): String = PlaylistManager.getM3uUrl(this)

    /** The tab's categories: Xtream's, or the M3U groups of the tab's type; hidden ones dropped, sorted. */
    suspend fun fetchCategories(): List<XtreamCategory> {
        // For M3U the group name is both the id and the name, which is why catIdsOf later matches
        // channels by group name. If the parse fails, the list is empty.
        val all = if (isM3u()) {
            val items = M3UParser.getItems(getM3uUrl()).getOrElse { emptyList() }
            M3UParser.groupsForType(items, currentTab.type).map { XtreamCategory(it.name, it.name) }
        } else {
            // Without a client there is nothing to filter or sort.
            val xt = client ?: return emptyList()
            when (currentTab) {
                TabType.LIVE -> xt.getLiveCategories()
                TabType.MOVIES -> xt.getVodCategories()
                TabType.SERIES -> xt.getSeriesCategories()
            }
        }
        // Hidden categories are matched by id before sorting, so a hidden one never reaches the
        // rows.
        val hidden = CategoryManager.getHiddenCategories(this).map { it.id }.toSet()
        // The sort mode is stored per tab key.
        return CategoryManager.sortCategories(
            all.filter { it.categoryId !in hidden },
            CategoryManager.getSortMode(this, currentTab.key),
            CategoryNameSelector,
        )
    }

    /** Notes which categories are adult, so their items stay out unless adult content may show. */
    fun rememberAdultCats(cats: List<XtreamCategory>) {
        // The set is rebuilt from category names each time, so a category that is no longer adult
        // by name drops out.
        adultCatIds = cats.filter { ParentalControl.isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()
    }

    /** The selected category's items from the panel; none for a locked adult category. */
    suspend fun fetchItems(client: XtreamClient): List<Channel> {
        // Read once, so the check below and the request use the same category.
        val cat = selectedCategory
        // The feed (null) is never blocked here; a locked adult category returns nothing without
        // making a request.
        if (cat != null && cat in adultCatIds && !ParentalControl.shouldShowAdult(this)) return emptyList()
        return when (currentTab) {
            TabType.LIVE -> client.getLiveStreams(cat).map { toChannel(it, client, ChannelType.LIVE) }
            TabType.MOVIES -> client.getVodStreams(cat).map { toChannel(it, client, ChannelType.MOVIE) }
            TabType.SERIES -> client.getSeries(cat).map { toChannel(it) }
        }
    }

    /** The extension comes from the URL's path when it looks like one (at most 4 characters). */
    fun toChannel(item: M3UItem, type: ChannelType): Channel {
        val ext = item.url.substringBefore('?', item.url).substringAfterLast('.', "").let { if (it.isEmpty() || it.length > 4) null else it }
        // The group fills both category and categoryId, so catIdsOf and categoryNameOf work from
        // it.
        return Channel(id = item.id, name = item.name, streamUrl = item.url, logoUrl = item.logo, category = item.group, type = type, categoryId = item.group, containerExtension = ext)
    }

    /** Only live names go through ChannelNameFilter.clean. */
    fun toChannel(s: XtreamStream, client: XtreamClient, type: ChannelType): Channel =
        Channel(id = s.streamIdString, name = if (type == ChannelType.LIVE) ChannelNameFilter.clean(s.name) else s.name, streamUrl = client.buildStreamUrl(s.streamIdString, if (type == ChannelType.MOVIE) "movie" else "live", s.containerExtension), logoUrl = s.streamIcon, type = type, categoryId = s.categoryId, containerExtension = s.containerExtension)

    /**
     * streamUrl is empty on purpose: openChannel sends series to their detail screen, and
     * onHeroPlayClick checks for a blank URL.
     */
    fun toChannel(s: XtreamSeries): Channel =
        Channel(id = s.seriesId.toString(), name = s.name, streamUrl = "", logoUrl = s.cover, type = ChannelType.SERIES, categoryId = s.categoryId)

    // ── Tabs and categories ──────────────────────────────────────────────

    private fun buildTabs() {
        // Cleared first, so rebuilding on a tab switch doesn't add a second set of pills.
        b.tabsContainer.removeAllViews()
        TabType.entries.forEach { tab ->
            val pill = TextView(this).apply {
                text = getString(tab.labelRes)
                textSize = 14f
                setPadding(dp(16), dp(7), dp(16), dp(7))
                setBackgroundResource(R.drawable.bg_tab_selector)
                // isSelected is set before the text colour, because the colour is chosen from it.
                isSelected = tab == currentTab
                setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.background_primary else R.color.text_primary))
                setOnClickListener(PhoneMultiClickListener(this@PhoneBrowseActivity, 1, tab))
            }
            b.tabsContainer.addView(pill, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }
    }

    /**
     * The old tab's categories, counts and adult ids are cleared so nothing from it is shown or
     * checked. refreshSpecialRows then redraws and, with no category selected, loads the feed.
     */
    internal fun switchTab(tab: TabType) {
        currentTab = tab
        selectedCategory = null
        // Until the new feed arrives, the bar shows only "All" and the library rows.
        categoryRows = emptyList(); counts = emptyMap(); adultCatIds = emptySet()
        buildTabs()
        refreshSpecialRows()
    }

    /** "All categories", then the library rows, then the tab's categories. */
    private fun allRows(): List<CategoryRow> =
        listOf(CategoryRow(ALL_ID, getString(R.string.all_categories), counts.values.sum())) + specialRows + categoryRows

    /**
     * Both the chip strip and the sidebar are rebuilt every time, even though only one is visible
     * in each orientation.
     */
    private fun renderCategories() {
        val rows = allRows()
        // No selection maps to ALL_ID, so the "All" chip is highlighted on the feed.
        val sel = selectedCategory ?: ALL_ID
        // If the selected id is no longer among the rows, for example after it was hidden, the
        // title falls back to "All categories".
        b.tvActiveCategoryName.text = rows.firstOrNull { it.id == sel }?.name ?: getString(R.string.all_categories)
        b.categorySidebarChipsInner.removeAllViews()
        // One handler instance is shared by every chip; it calls applyRow.
        val onChip = ApplyRowHandler(this)
        rows.forEach { row ->
            val chip = TextView(this).apply {
                text = row.name
                textSize = 13f
                setPadding(dp(14), dp(6), dp(14), dp(6))
                setBackgroundResource(R.drawable.bg_tab_selector)
                isSelected = row.id == sel
                setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.background_primary else R.color.text_primary))
                setOnClickListener(PhoneMultiClickListener(onChip, 0, row))
                setOnLongClickListener(PhoneBrowseLongClickListener(this@PhoneBrowseActivity, 0, row))
            }
            b.categorySidebarChipsInner.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }
        // A new adapter is made on each render; selectedId is set before the list binds, so the
        // highlight matches the chips.
        b.categorySidebar.adapter = CategoryAdapter(rows, CategoryRowSelectHandler(this), HideCategoryHandler(this)).also { it.selectedId = sel }
    }

    /** Rebuilds the library rows (continue, favourites, history, watch later) of this tab. */
    fun refreshSpecialRows() {
        val lib = UserLibrary(this)
        val t = currentTab.key
        // Rows with a count of zero are dropped, so a row disappears when its last item is
        // removed.
        specialRows = listOf(
            CategoryRow(SP_CONTINUE, I18n.t(this, "tab_continue"), lib.getContinueWatching(t).size),
            CategoryRow(SP_FAVORITES, I18n.t(this, "favorites"), lib.getFavorites(t).size),
            CategoryRow(SP_HISTORY, I18n.t(this, "history"), lib.getHistory(t).size),
            CategoryRow(SP_WATCH_LATER, I18n.t(this, "tab_watch_later"), lib.getWatchLater(t).size),
        ).filter { it.count > 0 }
        // Rendered before the reload, so the bar shows the new library rows while the content
        // loads.
        renderCategories()
        // The feed and the library rows show these lists, so they are reloaded; a category grid
        // only re-reads its favourite stars.
        val sel = selectedCategory
        // Favourites are read without a tab key, so stars mark favourites from every tab. The grid
        // adapter's own set is changed in place and then redrawn.
        if (sel == null || sel.startsWith(SP_PREFIX)) loadContent()
        else (b.contentGrid.adapter as? ChannelGridAdapter)?.let { grid ->
            grid.favIds.clear(); grid.favIds.addAll(lib.getFavorites().map { it.id }); grid.notifyDataSetChanged()
        }
    }

    /** Selects a category and loads it; an adult one asks for the PIN while adult content is hidden. */
    fun applyRow(row: CategoryRow) {
        // After a correct PIN, applyRow runs again and the same check decides once more.
        if (row.id in adultCatIds && !ParentalControl.shouldShowAdult(this)) {
            PhonePinDialogFragment.show(this, PhonePinDialogFragment.MODE_VERIFY, I18n.t(this, "adult_pin_title"), I18n.t(this, "adult_pin_desc")) { ok, _ ->
                if (ok) applyRow(row)
            }
            return
        }
        // Choosing "All" stores null, which loadContent treats as the feed.
        selectedCategory = row.id.takeIf { it != ALL_ID }
        renderCategories()
        loadContent()
    }

    /** Reloads the categories (after a hide or a new sort order), then runs [then]. */
    internal fun reloadCategories(then: (() -> Unit)? = null) {
        // loadCategories runs off the main thread, and a failure gives an empty list rather than
        // an exception.
        lifecycleScope.launch {
            val cats = withContext(Dispatchers.IO) { runCatching { loadCategories() }.getOrDefault(emptyList()) }
            // The activity may have started finishing while the request ran; then the views are
            // left alone.
            if (isFinishing) return@launch
            rememberAdultCats(cats)
            // Counts come from the last feed; a category it hasn't counted shows 0, which hides
            // its badge.
            categoryRows = cats.map { CategoryRow(it.categoryId, it.categoryName, counts[it.categoryId] ?: 0) }
            renderCategories()
            // Only the feed depends on the category list, so a category grid is not reloaded.
            if (selectedCategory == null) loadContent()
            // Runs after the rows are redrawn; the sort flow passes CategorySheetDismissAction
            // here.
            then?.invoke()
        }
    }

    /**
     * The rows are captured when the sheet opens; a change to the categories reaches the sheet
     * only when it is reopened.
     */
    fun showCategoryBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheet = DialogCategorySheetBinding.inflate(layoutInflater)
        dialog.setContentView(sheet.root)
        I18n.apply(sheet.root)
        val rows = allRows()
        sheet.sheetCategoryList.layoutManager = LinearLayoutManager(this)
        // Every change to the search text builds a new adapter over the captured rows, matching
        // names without regard to case.
        fun list(query: String) {
            val q = query.trim()
            // A search result is applied the same way as a row of the full list.
            val shown = if (q.isEmpty()) rows else rows.filter { it.name.contains(q, ignoreCase = true) }
            val onClick = if (q.isEmpty()) ApplyRowAndDismissListener(dialog, this) else ApplyRowFromSheetListener(dialog, this)
            sheet.sheetCategoryList.adapter = CategoryAdapter(shown, onClick, HideCategoryRowListener(this, dialog)).also { it.selectedId = selectedCategory ?: ALL_ID }
        }
        list("")
        sheet.sheetSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The other two TextWatcher callbacks are required by the interface and do nothing.
            override fun afterTextChanged(s: Editable?) = list(s?.toString().orEmpty())
        })
        sheet.btnSheetSort.setOnClickListener(PhoneMultiClickListener(this, 8, dialog))
        sheet.btnSheetClose.setOnClickListener(PhoneRouteClickListener(0, dialog))
        dialog.show()
    }

    /** Asks before hiding; "all" and the library rows can't be hidden. */
    fun promptHideCategory(row: CategoryRow, onHidden: (() -> Unit)? = null) {
        // Returns without a dialog for "All" and the library rows.
        if (row.id == ALL_ID || row.id.startsWith(SP_PREFIX)) return
        AlertDialog.Builder(this)
            .setTitle(I18n.t(this, "hide_category"))
            .setMessage(I18n.t(this, "hide_category_confirm").replace("{name}", row.name))
            .setPositiveButton(I18n.t(this, "hide"), PhoneBrowseDialogListener(this, currentTab.key, row, onHidden))
            .setNegativeButton(I18n.t(this, "cancel"), null)
            .show()
    }

    // ── Content ──────────────────────────────────────────────────────────

    /** (Re)loads the feed, a library row or the selected category; only the latest load shows. */
    fun loadContent() {
        // This number is captured by the coroutine below and compared after each suspension.
        val id = ++loadId
        loadJob?.cancel()
        // The selection and the client are read now, so the coroutine works with the values from
        // the moment of the call.
        val sel = selectedCategory
        val xt = client
        b.contentError.visibility = View.GONE
        // Library rows come from UserLibrary and need no source, so "sp_favorites" still loads
        // with no playlist. showMessage also keeps the progress bar hidden.
        if (!isM3u() && xt == null && sel?.startsWith(SP_PREFIX) != true) { showMessage("playlist_not_found"); return }
        // Every path below ends in showMessage, which hides the progress bar again.
        b.contentProgress.visibility = View.VISIBLE
        loadJob = lifecycleScope.launch {
            when {
                // For M3U, xt is null here. If loading fails, both lists are empty and showFeed
                // still shows the library rows.
                sel == null -> {
                    val feed = withContext(Dispatchers.IO) { runCatching { loadFeed(xt) }.getOrNull() }
                    // The feed is shown only if no newer load has started while loadFeed ran.
                    if (id == loadId) showFeed(feed?.first.orEmpty(), feed?.second.orEmpty())
                }
                // Read on the main thread without suspending, so no id check is needed; sorted =
                // false keeps the library's own order.
                sel.startsWith(SP_PREFIX) -> showGrid(specialItems(sel), sorted = false)
                else -> {
                    // With a client, loadItems makes the request. For M3U, the whole feed is
                    // parsed and filtered: a channel with the group "News; Sports" appears in both
                    // the News grid and the Sports grid.
                    val items = withContext(Dispatchers.IO) {
                        runCatching {
                            if (xt != null) loadItems(xt)
                            else if (sel in adultCatIds && !ParentalControl.shouldShowAdult(this@PhoneBrowseActivity)) emptyList()
                            else loadFeed(null).second.filter { sel in catIdsOf(it) }
                        }.getOrDefault(emptyList())
                    }
                    // Category grids use the tab's channel sort mode.
                    if (id == loadId) showGrid(items, sorted = true)
                }
            }
        }
    }

    /**
     * Called only with the latest load's result; it updates counts, categoryRows and adultCatIds
     * before drawing.
     */
    private fun showFeed(cats: List<XtreamCategory>, channels: List<Channel>) {
        rememberAdultCats(cats)
        val byCat = HashMap<String, MutableList<Channel>>()
        // A channel goes into each category listed in its categoryId, so "A;B" adds it to both A
        // and B.
        channels.forEach { ch -> catIdsOf(ch).forEach { byCat.getOrPut(it) { mutableListOf() }.add(ch) } }
        // Only categories in the list get a count; channels whose category is not listed are not
        // counted anywhere.
        counts = cats.associate { it.categoryId to (byCat[it.categoryId]?.size ?: 0) }
        categoryRows = cats.map { CategoryRow(it.categoryId, it.categoryName, counts[it.categoryId] ?: 0) }
        renderCategories()
        val sort = CategoryManager.getChannelSortMode(this, currentTab.key)
        val showAdult = ParentalControl.shouldShowAdult(this)
        // Library rows come first. Category rows skip adult ones unless adult content may show,
        // and mapNotNull drops categories without channels. Each row is sorted before it is cut to
        // 20 items, so it shows the first 20 in sort order.
        val rows = specialRows.map { FeedRow(it.name, it, specialItems(it.id).take(FEED_ROW_SIZE)) } +
            categoryRows.filter { showAdult || it.id !in adultCatIds }.mapNotNull { r ->
                byCat[r.id]?.let { FeedRow(r.name, r, CategoryManager.sortChannels(it, sort, ChannelNameSelector).take(FEED_ROW_SIZE)) }
            }
        // Movies and series open with the first item of the first category as the hero.
        val hero = if (currentTab == TabType.LIVE) null
            else rows.firstOrNull { !it.row.id.startsWith(SP_PREFIX) }?.items?.firstOrNull()
        // Emptied so that onItemFocus and onItemClick don't reach the previous grid's items.
        gridItems = emptyList()
        b.contentGrid.layoutManager = LinearLayoutManager(this)
        b.contentGrid.adapter = FeedAdapter(hero, rows, this)
        // The empty message appears only when there is not a single row, library rows included.
        showMessage(if (rows.isEmpty()) "browse_empty" else null)
    }

    /**
     * The adapter gets the same list as gridItems, so the positions it reports index gridItems
     * directly.
     */
    private fun showGrid(items: List<Channel>, sorted: Boolean) {
        gridItems = if (sorted) CategoryManager.sortChannels(items, CategoryManager.getChannelSortMode(this, currentTab.key), ChannelNameSelector) else items
        val isPoster = currentTab != TabType.LIVE
        b.contentGrid.layoutManager = GridLayoutManager(this, UiScaleManager.calculateSpanCount(this, isPoster, if (landscape) 200 else 0))
        // Favourites from every tab, as in refreshSpecialRows.
        val favIds = UserLibrary(this).getFavorites().map { it.id }.toMutableSet()
        b.contentGrid.adapter = ChannelGridAdapter(gridItems, favIds, this)
        showMessage(if (gridItems.isEmpty()) "browse_empty" else null)
        // In landscape the preview starts with the first item, before anything has focus.
        if (landscape && gridItems.isNotEmpty()) onItemFocus(0)
    }

    /**
     * Every load path ends here: the progress bar is always hidden, and null also hides the error
     * text.
     */
    private fun showMessage(key: String?) {
        b.contentProgress.visibility = View.GONE
        b.contentError.visibility = if (key == null) View.GONE else View.VISIBLE
        if (key != null) b.contentError.text = I18n.t(this, key)
    }

    /**
     * An id that is not one of the four library rows gives an empty list.
     */
    private fun specialItems(id: String): List<Channel> {
        val lib = UserLibrary(this)
        val t = currentTab.key
        val items = when (id) {
            SP_CONTINUE -> lib.getContinueWatching(t)
            SP_FAVORITES -> lib.getFavorites(t)
            SP_HISTORY -> lib.getHistory(t)
            SP_WATCH_LATER -> lib.getWatchLater(t)
            else -> emptyList()
        }
        return items.map { it.asChannel() }
    }

    /**
     * Prefers the name of the matching category row, then the item's own category text; an empty
     * text gives null.
     */
    private fun categoryNameOf(ch: Channel): String? =
        categoryRows.firstOrNull { it.id == ch.categoryId }?.name ?: ch.category.takeIf { it.isNotEmpty() }

    /**
     * The position comes from ChannelGridAdapter, whose items are gridItems.
     */
    fun onItemClick(position: Int) = openChannel(gridItems, position)

    /** Fills the preview panel with the focused grid item. */
    fun onItemFocus(position: Int) {
        // A position outside the list is ignored.
        val ch = gridItems.getOrNull(position) ?: return
        b.previewTitle.text = ch.name
        b.previewMeta.text = categoryNameOf(ch).orEmpty()
        b.previewTag.text = I18n.t(this, badgeKey(ch.type))
        // Without a logo the placeholder is set directly, so the previous item's image doesn't
        // stay.
        if (ch.logoUrl.isNullOrBlank()) b.previewLogo.setImageResource(R.drawable.ic_channel_placeholder)
        else b.previewLogo.load(ch.logoUrl) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
    }

    /** Series open their detail screen, movies theirs, anything else plays; [list] is the playlist. */
    internal fun openChannel(list: List<Channel>, index: Int) {
        // Ignores an index outside the list.
        val ch = list.getOrNull(index) ?: return
        when (ch.type) {
            // A series passes only its id, name and cover; the list is not stored as the playlist.
            ChannelType.SERIES -> startActivity(Intent(this, PhoneSeriesDetailActivity::class.java).apply {
                putExtra("series_id", ch.id); putExtra("series_name", ch.name); putExtra("series_cover", ch.logoUrl)
            })
            ChannelType.MOVIE -> {
                // A movie stores the list before its detail screen opens, so the "index" extra
                // points into it.
                PlaylistManager.currentPlaylist = list
                startActivity(Intent(this, PhoneMovieDetailActivity::class.java).apply {
                    putExtra("movie_id", ch.id); putExtra("movie_name", ch.name); putExtra("movie_cover", ch.logoUrl)
                    putExtra("movie_url", ch.streamUrl); putExtra("movie_ext", ch.containerExtension); putExtra("index", index)
                })
            }
            else -> play(list, index)
        }
    }

    /**
     * Unlike openChannel there is no bounds check; callers must pass a valid index.
     */
    private fun play(list: List<Channel>, index: Int) {
        val ch = list[index]
        // The list is stored first, so the player resolves current_index against it.
        PlaylistManager.currentPlaylist = list
        startActivity(Intent(this, PhonePlayerActivity::class.java).apply {
            putExtra("channel_id", ch.id); putExtra("channel_name", ch.name); putExtra("stream_url", ch.streamUrl)
            putExtra("channel_type", ch.type.name); putExtra("current_index", index)
            putExtra("container_ext", ch.containerExtension); putExtra("channel_logo", ch.logoUrl)
        })
    }

    /** Banner only with ads on and the browse banner enabled in the remote config. */
    private fun syncAdUi() {
        // No banner is added if ads are off or the remote config disables it.
        val box = b.adBannerBrowse
        if (!Billing.isAdFree(this) && RemoteConfigManager.phoneBrowseBannerEnabled(this)) {
            // The child count check keeps a second call from adding a second banner.
            if (box.childCount == 0) Ads.banner(this, box)
        } else {
            box.visibility = View.GONE
        }
    }

    /**
     * Truncates toward zero: 7 dp at density 2.75 is 19.25, giving 19 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Adapters ─────────────────────────────────────────────────────────

    /** Category list (sidebar and sheet) on item_category. */
    class CategoryAdapter(
        val rows: List<CategoryRow>,
        private val onClick: (CategoryRow) -> Unit,
        private val onLongClick: (CategoryRow) -> Boolean,
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {
        // Compared with each row id while binding; callers set it right after construction.
        var selectedId: String? = null

        class VH(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = rows.size

        // Rows are drawn from scratch on each bind because views are reused.
        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            val v = holder.binding
            v.tvCatName.text = row.name
            v.tvCatBadge.text = row.count.toString()
            // A count of 0 hides the badge, as it is for "All" before any feed has loaded.
            v.tvCatBadge.visibility = if (row.count > 0) View.VISIBLE else View.GONE
            v.catRoot.setBackgroundResource(if (row.id == selectedId) R.drawable.bg_category_active else R.drawable.bg_category_row)
            // The click and long-click go through the companion methods below, which call the
            // constructor's callbacks.
            v.catRoot.setOnClickListener(PhoneMultiClickListener(this, 2, row))
            v.catRoot.setOnLongClickListener(PhoneBrowseLongClickListener(this, 1, row))
        }

        companion object {
            /**
             * The view argument is not used; only the row matters.
             */
            @JvmStatic fun onCategoryClick(adapter: CategoryAdapter, row: CategoryRow, view: View) = adapter.onClick(row)
            @JvmStatic fun onCategoryLongClick(adapter: CategoryAdapter, row: CategoryRow, view: View): Boolean = adapter.onLongClick(row)
        }
    }

    /** Category grid on item_phone_channel; the star marks [favIds]. */
    class ChannelGridAdapter(
        val items: List<Channel>,
        val favIds: MutableSet<String>,
        private val activity: PhoneBrowseActivity,
    ) : RecyclerView.Adapter<ChannelGridAdapter.VH>() {
        /**
         * Both handlers are given positions in items, which showGrid sets to the activity's
         * gridItems.
         */
        private val onClick: (Int) -> Unit = ItemClickHandler(activity)
        private val onFocus: (Int) -> Unit = ItemFocusHandler(activity)

        class VH(val binding: ItemPhoneChannelBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemPhoneChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            val v = holder.binding
            val ctx = holder.itemView.context
            val isPoster = ch.type == ChannelType.MOVIE || ch.type == ChannelType.SERIES
            // calculateCardHeight's value is multiplied by the density here, so it is treated as
            // dp.
            val heightPx = (UiScaleManager.calculateCardHeight(ctx, isPoster) * ctx.resources.displayMetrics.density).toInt()
            v.ivChannelLogo.layoutParams = v.ivChannelLogo.layoutParams.apply { height = heightPx }
            v.tvLogoFallback.layoutParams = v.tvLogoFallback.layoutParams.apply { height = heightPx }
            v.ivChannelLogo.scaleType = if (isPoster) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            v.tvChannelName.text = ch.name
            // These views are hidden on every bind, so a reused view never keeps them from an
            // earlier item.
            v.tvChannelType.visibility = View.GONE
            v.tvBadge.visibility = View.GONE
            v.progressTrack.visibility = View.GONE
            v.ivFavorite.visibility = if (ch.id in favIds) View.VISIBLE else View.GONE
            if (ch.logoUrl.isNullOrBlank()) {
                v.ivChannelLogo.visibility = View.GONE; v.tvLogoFallback.visibility = View.VISIBLE
                // Initials from the first two characters, for example "bbc one" gives "BB";
                // Locale.ROOT keeps the upper-casing the same in every device language.
                v.tvLogoFallback.text = ch.name.take(2).uppercase(Locale.ROOT)
            } else {
                v.ivChannelLogo.visibility = View.VISIBLE; v.tvLogoFallback.visibility = View.GONE
                v.ivChannelLogo.load(ch.logoUrl) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
            }
            // The position is captured at bind time and passed to onCardClick.
            v.cardRoot.setOnClickListener(IndexedClickListener(this, position, 0))
            // Focus fills the landscape preview with this card.
            v.cardRoot.setOnFocusChangeListener { _, focused -> if (focused) onFocus(position) }
            // One menu action serves both the "more" button and the long-click.
            val menu = ChannelOpenMenuAction(holder, this, ctx, activity)
            v.btnCardMore.setOnClickListener(CallbackClickListener(menu, 0))
            v.cardRoot.setOnLongClickListener(CallbackLongClickListener(menu, 0))
        }

        companion object {
            @JvmStatic fun onCardClick(adapter: ChannelGridAdapter, index: Int, view: View) = adapter.onClick(index)
            @JvmStatic fun onOpenMenuClick(openMenu: () -> Unit, view: View) = openMenu()
            /**
             * Returns true so the long-click is consumed and no plain click follows it.
             */
            @JvmStatic fun onOpenMenuLongClick(openMenu: () -> Unit, view: View): Boolean { openMenu(); return true }
        }
    }

    /** Feed row cards: item_phone_feed_live for live TV, item_phone_feed_poster otherwise. */
    class PosterAdapter(
        val items: List<Channel>,
        private val activity: PhoneBrowseActivity,
        private val live: Boolean,
    ) : RecyclerView.Adapter<PosterAdapter.VH>() {
        /**
         * One library instance is made per adapter and used for every progress lookup.
         */
        private val library = UserLibrary(activity)

        /**
         * name is null for poster cards, whose layout shows no name view.
         */
        class VH(root: View, val image: ImageView, val fallback: TextView, val name: TextView?, val progress: ProgressBar) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inflater = LayoutInflater.from(parent.context)
            return if (live) ItemPhoneFeedLiveBinding.inflate(inflater, parent, false).let { VH(it.root, it.posterImage, it.posterFallback, it.posterName, it.posterProgress) }
            else ItemPhoneFeedPosterBinding.inflate(inflater, parent, false).let { VH(it.root, it.posterImage, it.posterFallback, null, it.posterProgress) }
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            // Only the live layout has a name view; posters show the name only through the
            // fallback.
            holder.name?.text = ch.name
            // The fallback shows the name (initials for a live logo) until an image loads; an
            // image error shows it again (PosterLoadListener).
            holder.fallback.text = if (live) ch.name.take(2).uppercase(Locale.ROOT) else ch.name
            holder.fallback.visibility = if (ch.logoUrl.isNullOrBlank()) View.VISIBLE else View.GONE
            // Clears a reused view's old image when this item has no logo.
            if (ch.logoUrl.isNullOrBlank()) holder.image.setImageDrawable(null)
            else holder.image.load(ch.logoUrl) { crossfade(true); listener(PosterLoadListener(holder)) }
            val p = library.getProgress(ch.id)
            holder.progress.visibility = if (p != null && p.duration > 0) View.VISIBLE else View.GONE
            // The position is multiplied before dividing, so integer division keeps the
            // percentage: position 30000 of 120000 gives 25.
            if (p != null && p.duration > 0) holder.progress.progress = (p.position * 100 / p.duration).toInt()
            holder.itemView.setOnClickListener(DispatchingClickListener(0, holder, activity, this))
            holder.itemView.setOnLongClickListener(PhoneBrowseLongClickListener(activity, ch))
        }

        companion object {
            @JvmStatic fun onPosterClick(holder: VH, activity: PhoneBrowseActivity, adapter: PosterAdapter, view: View) {
                // Read at click time; a holder that is no longer bound reports NO_POSITION and the
                // click is ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) activity.openChannel(adapter.items, pos)
            }

            @JvmStatic fun onPosterLongClick(channel: Channel, activity: PhoneBrowseActivity, view: View): Boolean {
                // The menu's action refreshes the library rows, which may have changed.
                PhoneContextMenu.show(activity, channel, RefreshSpecialRowsAction(activity))
                return true
            }
        }
    }

    /** The feed: an optional hero (item_phone_hero), then one item_phone_feed_row per [FeedRow]. */
    class FeedAdapter(
        private val hero: Channel?,
        val rows: List<FeedRow>,
        private val activity: PhoneBrowseActivity,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        class HeroVH(val binding: ItemPhoneHeroBinding) : RecyclerView.ViewHolder(binding.root)
        class RowVH(val binding: ItemPhoneFeedRowBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * With a hero, every row moves down one position: a hero and 3 rows give 4 items, and
         * position 2 shows rows[1].
         */
        private val offset get() = if (hero != null) 1 else 0

        override fun getItemViewType(position: Int) = if (hero != null && position == 0) TYPE_HERO else TYPE_ROW

        override fun getItemCount() = rows.size + offset

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Their static labels are tagged, and these views are inflated after the screen's I18n.apply.
            if (viewType == TYPE_HERO) return HeroVH(ItemPhoneHeroBinding.inflate(inflater, parent, false)).also { I18n.apply(it.itemView) }
            return RowVH(ItemPhoneFeedRowBinding.inflate(inflater, parent, false)).also {
                I18n.apply(it.itemView)
                // Each row scrolls sideways.
                it.binding.rowList.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeroVH) {
                // The hero view type exists only when hero is non-null, so this return is only a
                // guard.
                val ch = hero ?: return
                val v = holder.binding
                v.heroTitle.text = ch.name
                // listOfNotNull drops a missing category name, leaving only the badge text.
                v.heroMeta.text = listOfNotNull(I18n.t(activity, badgeKey(ch.type)), activity.categoryNameOf(ch)).joinToString(" · ")
                if (!ch.logoUrl.isNullOrBlank()) v.heroImage.load(ch.logoUrl) { crossfade(true) }
                v.heroPlay.setOnClickListener(FeedItemClickListener(activity, ch, 0))
                v.heroImage.setOnClickListener(FeedItemClickListener(activity, ch, 1))
                val lib = UserLibrary(activity)
                // The button label starts from the current favourite state.
                labelList(holder, activity, lib.isFavorite(ch.id))
                v.heroList.setOnClickListener(ActionClickListener(lib, ch, activity, holder, activity))
                return
            }
            // Subtracting the offset maps the adapter position to the row index.
            val row = rows[position - offset]
            val v = (holder as RowVH).binding
            v.rowTitle.text = row.title
            // The header and the "see all" button both open the row's category through applyRow.
            v.rowHeader.setOnClickListener(PhoneMultiClickListener(row, 3, activity))
            v.rowSeeAll.setOnClickListener(PhoneMultiClickListener(row, 3, activity))
            // The card layout follows the current tab, not the items' types.
            v.rowList.adapter = PosterAdapter(row.items, activity, activity.currentTab == TabType.LIVE)
        }

        companion object {
            private const val TYPE_HERO = 0
            private const val TYPE_ROW = 1

            private fun labelList(holder: HeroVH, activity: PhoneBrowseActivity, inList: Boolean) {
                holder.binding.heroList.text = I18n.t(activity, if (inList) "in_my_list" else "my_list")
            }

            /** A movie plays at once; a series (no stream of its own) opens its detail screen. */
            @JvmStatic fun onHeroPlayClick(channel: Channel, activity: PhoneBrowseActivity, view: View) {
                // A movie with a URL plays at once as a one-item playlist. A series, or any item
                // with a blank URL, goes through openChannel to its detail screen.
                if (channel.type == ChannelType.SERIES || channel.streamUrl.isBlank()) activity.openChannel(listOf(channel), 0)
                else activity.play(listOf(channel), 0)
            }

            @JvmStatic fun onHeroImageClick(channel: Channel, activity: PhoneBrowseActivity, view: View) =
                activity.openChannel(listOf(channel), 0)

            /**
             * toggleFavorite's result sets the label. The hero exists only on the feed, so
             * refreshSpecialRows reloads the feed and the favourites row follows.
             */
            @JvmStatic fun onFavoriteToggle(library: UserLibrary, channel: Channel, owner: PhoneBrowseActivity, holder: HeroVH, activity: PhoneBrowseActivity, view: View) {
                val added = library.toggleFavorite(libraryItemOf(channel))
                labelList(holder, activity, added)
                owner.refreshSpecialRows()
            }

            @JvmStatic fun onRowHeaderClick(row: FeedRow, activity: PhoneBrowseActivity, view: View) = activity.applyRow(row.row)
        }
    }

    companion object {
        /**
         * Never stored in selectedCategory: applyRow turns it into null.
         */
        const val ALL_ID = "all"
        /**
         * Any id with this prefix is a library row, which cannot be hidden and loads without a
         * source.
         */
        const val SP_PREFIX = "sp_"
        const val SP_CONTINUE = "sp_continue"
        const val SP_FAVORITES = "sp_favorites"
        const val SP_HISTORY = "sp_history"
        const val SP_WATCH_LATER = "sp_watchlater"
        /**
         * Items per feed row, for library and category rows alike.
         */
        private const val FEED_ROW_SIZE = 20

        /** An M3U item's group may list several groups split by ';'; an Xtream id is one. */
        internal fun catIdsOf(ch: Channel): List<String> =
            ch.categoryId.orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * Anything other than a movie or a series, radio included, gets the live badge.
         */
        private fun badgeKey(type: ChannelType) = when (type) {
            ChannelType.MOVIE -> "badge_movie"
            ChannelType.SERIES -> "badge_series"
            else -> "badge_live"
        }

        /**
         * Writes movie, series or live as the stream type, the three values asChannel reads back.
         */
        private fun libraryItemOf(ch: Channel) = LibraryItem(
            id = ch.id, name = ch.name, logo = ch.logoUrl, url = ch.streamUrl, category = ch.category,
            streamType = when (ch.type) { ChannelType.MOVIE -> "movie"; ChannelType.SERIES -> "series"; else -> "live" },
        )

        /** The library's stream type gives the channel type; the extension comes from the URL. */
        private fun LibraryItem.asChannel(): Channel {
            // An unknown stream type becomes live.
            val type = when (streamType) {
                "movie" -> ChannelType.MOVIE
                "series" -> ChannelType.SERIES
                "radio" -> ChannelType.RADIO
                else -> ChannelType.LIVE
            }
            // Same rule as the M3U toChannel: "x/ep.mp4?k=2" gives "mp4", and anything longer than
            // 4 characters gives null.
            val ext = url.substringBefore('?').substringAfterLast('.', "")
            return Channel(id = id, name = name, streamUrl = url, logoUrl = logo, type = type, category = category, containerExtension = if (ext.isNotEmpty() && ext.length <= 4) ext else null)
        }

        // ── Static handlers the dispatcher classes call ──

        @JvmStatic fun openSettings(activity: PhoneBrowseActivity, view: View) =
            activity.startActivity(Intent(activity, PhoneSettingsActivity::class.java))

        @JvmStatic fun onCategoryPickerClick(activity: PhoneBrowseActivity, view: View) = activity.showCategoryBottomSheet()

        @JvmStatic fun goBack(activity: PhoneBrowseActivity, view: View) = activity.finish()

        /**
         * The search opens on the same tab.
         */
        @JvmStatic fun openSearch(activity: PhoneBrowseActivity, view: View) =
            activity.startActivity(Intent(activity, PhoneSearchActivity::class.java).putExtra("tab", activity.currentTab.key))

        @JvmStatic fun onTabClick(activity: PhoneBrowseActivity, tab: TabType, view: View) {
            // Tapping the current tab does nothing, so it never reloads.
            if (tab != activity.currentTab) activity.switchTab(tab)
        }

        @JvmStatic fun onChipClick(onClick: (CategoryRow) -> Unit, row: CategoryRow, view: View) = onClick(row)

        @JvmStatic fun onChipLongClick(activity: PhoneBrowseActivity, row: CategoryRow, view: View): Boolean =
            HideCategoryHandler(activity).invoke(row)

        @JvmStatic fun onSheetCloseClick(sheet: BottomSheetDialog, view: View) = sheet.dismiss()

        /** Channel order of this tab: a single-choice list of the ChannelSortMode entries. */
        @JvmStatic fun onChannelSortClick(activity: PhoneBrowseActivity, view: View) {
            val modes = ChannelSortMode.entries
            val tab = activity.currentTab.key
            // If the saved mode is not in the list, indexOf gives -1 and no option is checked.
            AlertDialog.Builder(activity)
                .setTitle(I18n.t(activity, "sort_channels"))
                .setSingleChoiceItems(modes.map { I18n.t(activity, "sort_" + it.id) }.toTypedArray(), modes.indexOf(CategoryManager.getChannelSortMode(activity, tab)),
                    DialogClickDispatcher(3, modes, activity, tab))
                .setNegativeButton(I18n.t(activity, "cancel"), null)
                .show()
        }

        @JvmStatic fun onSortChannelSelected(modes: List<ChannelSortMode>, activity: PhoneBrowseActivity, tab: String, dialog: DialogInterface, which: Int) {
            // The mode is saved before the reload so that loadContent sorts with it; this applies
            // to both the feed and a category grid.
            CategoryManager.setChannelSortMode(activity, tab, modes[which])
            dialog.dismiss()
            activity.loadContent()
        }

        /** Category order from the sheet; the sheet reopens in the new order. */
        @JvmStatic fun onCategorySortClick(activity: PhoneBrowseActivity, sheet: BottomSheetDialog, view: View) {
            val modes = CategorySortMode.entries
            val tab = activity.currentTab.key
            AlertDialog.Builder(activity)
                .setTitle(I18n.t(activity, "sort_categories"))
                .setSingleChoiceItems(modes.map { I18n.t(activity, "sort_" + it.id) }.toTypedArray(), modes.indexOf(CategoryManager.getSortMode(activity, tab)),
                    PhoneBrowseDialogListener(modes, activity, tab, CategorySheetDismissAction(sheet, activity)))
                .setNegativeButton(I18n.t(activity, "cancel"), null)
                .show()
        }

        @JvmStatic fun onSortCategorySelected(modes: List<CategorySortMode>, activity: PhoneBrowseActivity, tab: String, onDone: (() -> Unit)?, dialog: DialogInterface, which: Int) {
            // Saved first, then reloadCategories sorts with it and runs onDone to reopen the
            // sheet.
            CategoryManager.setSortMode(activity, tab, modes[which])
            dialog.dismiss()
            activity.reloadCategories(onDone)
        }

        @JvmStatic fun onHideCategoryConfirmed(activity: PhoneBrowseActivity, tab: String, row: CategoryRow, onHidden: (() -> Unit)?, dialog: DialogInterface, which: Int) {
            // The category is hidden for this tab's key, and the toast names it.
            CategoryManager.hideCategory(activity, row.id, row.name, tab)
            Toast.makeText(activity, I18n.t(activity, "category_hidden").replace("{name}", row.name), Toast.LENGTH_SHORT).show()
            // If the shown category was hidden, the selection falls back to the feed, which
            // reloadCategories then loads.
            if (activity.selectedCategory == row.id) activity.selectedCategory = null
            activity.reloadCategories(onHidden)
        }
    }
}
