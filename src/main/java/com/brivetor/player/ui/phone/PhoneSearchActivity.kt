/*
 * Searches the active playlist's live channels, movies or series as the user types, and shows the
 * matches in a grid whose cards open a series screen, a movie screen or the player. onCreate
 * attaches a text watcher. It cancels any pending search, waits DEBOUNCE_MS, then calls
 * performSearch once the trimmed query has MIN_CHARS characters. performSearch filters M3U items
 * on the device or gets the full Xtream list through searchRemote, both on the IO dispatcher. The
 * shared searchRequestId counter goes up with every search and with every too-short query, and a
 * finished fetch is shown only if its id still matches. Matches become Channel objects, at most
 * MAX_RESULTS of them, and SearchAdapter binds them.
 */
package com.brivetor.player.ui.phone

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelNameFilter
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.I18n
import com.brivetor.player.data.M3UParser
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.UiScaleManager
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.data.XtreamSeries
import com.brivetor.player.data.XtreamStream
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live / VOD / Series search. The "tab" intent extra ("live", "movies" or "series")
 * picks what is searched.
 */
class PhoneSearchActivity : AppCompatActivity() {

    private var client: XtreamClient? = null
    private lateinit var input: EditText
    private lateinit var results: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var hint: TextView
    private lateinit var tabChip: TextView
    private var tab: String = "live"
    private var searchJob: Job? = null
    private var searchRequestId = 0

    /**
     * Both the query and every item name go through this, so matching ignores case and accents. It
     * lowercases, uses NFD to split accented letters into base letter plus combining mark, strips
     * the marks with MARKS, and maps the dotless ı, which has no decomposition, to i. Example:
     * "Çağrı" → "çağrı" → c+mark a g+mark r ı → "cagri".
     */
    val normalize: (String) -> String = { s ->
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(MARKS, "").replace('ı', 'i')
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)
        if (I18n.isRtl(this)) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_phone_search)
        I18n.apply(window.decorView)
        input = findViewById(R.id.searchInput)
        input.hint = I18n.t(this, "search_input_hint")
        results = findViewById(R.id.searchResults)
        progress = findViewById(R.id.searchProgress)
        hint = findViewById(R.id.searchHint)
        hint.text = I18n.t(this, "search_min_chars_hint").replace("{n}", MIN_CHARS.toString())
        tabChip = findViewById(R.id.searchTabChip)
        client = PlaylistManager.getXtreamClient(this)
        // A missing extra means live, and any value other than "movies" or "series" also takes the
        // live branch of every when below.
        tab = intent.getStringExtra("tab") ?: "live"
        tabChip.text = when (tab) {
            "movies" -> I18n.t(this, "movies")
            "series" -> I18n.t(this, "series")
            else -> I18n.t(this, "live_tv")
        }
        // Series and movies both want posters; live keeps the wider channel-logo card.
        val isPoster = tab != "live"
        results.layoutManager = GridLayoutManager(this, UiScaleManager.calculateSpanCount(this, isPoster, 0))

        findViewById<ImageButton>(R.id.btnCloseSearch).setOnClickListener(PhoneRouteClickListener(1, this))

        // The search key runs performSearch at once, with no debounce and no length check. A
        // pending debounced job is not cancelled here; if it fires later, it takes a newer request
        // id and its results are the ones shown.
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { performSearch(v.text.toString()); true } else false
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString().orEmpty()
                // Each edit cancels the previous debounced launch. Results appear only after a 600
                // ms pause in typing. A search already running in performSearch's own coroutine is
                // not stopped; the request id drops its results instead.
                searchJob?.cancel()
                if (q.trim().length < MIN_CHARS) {
                    // A search already fetching is superseded too, so its results never replace the hint.
                    searchRequestId++
                    hint.visibility = View.VISIBLE
                    hint.text = I18n.t(this@PhoneSearchActivity, "search_min_chars_hint").replace("{n}", MIN_CHARS.toString())
                    // The grid and spinner are cleared so the hint stands alone.
                    results.adapter = null; progress.visibility = View.GONE
                    return
                }
                // Example: typing "new" then "news" within 600 ms cancels the first job during its
                // delay, and only "news" is searched.
                searchJob = lifecycleScope.launch { delay(DEBOUNCE_MS); performSearch(q) }
            }
        })
    }

    // A request counter ensures only the latest search's results are shown.
    private fun performSearch(query: String) {
        // Pre-increment, so this call owns a fresh id, and every earlier in-flight search becomes
        // stale.
        val requestId = ++searchRequestId
        val isM3u = PlaylistManager.isM3uPlaylist(this)
        val xt = client
        // The id was already raised above, so a search still in flight is dropped, and this
        // message stays in place.
        if (!isM3u && xt == null) { hint.visibility = View.VISIBLE; hint.text = I18n.t(this, "playlist_not_found"); return }
        // The query is normalized once here; names are normalized item by item inside the filters.
        val q = normalize(query.trim())
        progress.visibility = View.VISIBLE; hint.visibility = View.GONE
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) {
                if (isM3u) {
                    // M3U: filter on-device by the active tab's type.
                    val type = when (tab) {
                        "movies" -> ChannelType.MOVIE
                        "series" -> ChannelType.SERIES
                        else -> ChannelType.LIVE
                    }
                    // A failed M3U load becomes an empty list, so this path ends in the "no
                    // results" hint rather than the load-failed one. The cap is applied after
                    // filtering, so it counts matches, not items read.
                    M3UParser.getItems(PlaylistManager.getM3uUrl(this@PhoneSearchActivity)).getOrDefault(emptyList())
                        .filter { M3UParser.detectType(it) == type && normalize(it.name).contains(q) }
                        .take(MAX_RESULTS).map { item ->
                            val ext = item.url.substringBefore('?', item.url).substringAfterLast('.', "").let { if (it.isEmpty() || it.length > 4) null else it }
                            // The M3U group serves as both category and categoryId.
                            Channel(id = item.id, name = item.name, streamUrl = item.url, logoUrl = item.logo, category = item.group, type = type, categoryId = item.group, containerExtension = ext)
                        }
                } else {
                    // null = the list load failed → null here too, so the hint below can say
                    // "couldn't load" instead of the misleading "no matches".
                    searchRemote(xt!!, q)
                }
            }
            // Stale check BEFORE isFinishing: a superseded search must not touch the UI at all.
            if (requestId != searchRequestId) return@launch
            // Activity is finishing; drop the render.
            if (isFinishing) return@launch
            progress.visibility = View.GONE
            // Only the Xtream path can yield null.
            if (found == null) {
                hint.visibility = View.VISIBLE; hint.text = I18n.t(this@PhoneSearchActivity, "search_list_load_failed")
                results.adapter = null; return@launch
            }
            if (found.isEmpty()) { hint.visibility = View.VISIBLE; hint.text = I18n.t(this@PhoneSearchActivity, "no_results"); results.adapter = null; return@launch }
            // The callback gets an index into found, which this closure captures, so a click
            // always resolves against this result list.
            results.adapter = SearchAdapter(found) { i ->
                val ch = found[i]
                when (ch.type) {
                    // Series cards carry an empty streamUrl; the detail screen gets the series id,
                    // name and cover instead.
                    ChannelType.SERIES -> startActivity(Intent(this@PhoneSearchActivity, PhoneSeriesDetailActivity::class.java).apply { putExtra("series_id", ch.id); putExtra("series_name", ch.name); putExtra("series_cover", ch.logoUrl) })
                    ChannelType.MOVIE -> startActivity(Intent(this@PhoneSearchActivity, PhoneMovieDetailActivity::class.java).apply { putExtra("movie_id", ch.id); putExtra("movie_name", ch.name); putExtra("movie_cover", ch.logoUrl); putExtra("movie_url", ch.streamUrl); putExtra("movie_ext", ch.containerExtension); putExtra("index", i) })
                    else -> { PlaylistManager.currentPlaylist = found; startActivity(Intent(this@PhoneSearchActivity, PhonePlayerActivity::class.java).apply { putExtra("channel_id", ch.id); putExtra("channel_name", ch.name); putExtra("stream_url", ch.streamUrl); putExtra("channel_type", ch.type.name); putExtra("channel_logo", ch.logoUrl); putExtra("current_index", i); putExtra("container_ext", ch.containerExtension) }) }
                }
            }
        }
    }

    /**
     * Fetches the whole list for the tab, passing null to each OrNull call, and filters it here.
     * An empty list means nothing matched; null means the fetch failed.
     */
    private suspend fun searchRemote(xt: XtreamClient, q: String): List<Channel>? {
        val list = mutableListOf<Channel>()
        // null = the list call failed; the search gives null. An empty list, by contrast, is a
        // real "nothing matched".
        when (tab) {
            "movies" -> {
                // A failed list call makes the whole search return null, while zero matches
                // gives an empty list.
                val movies = xt.getVodStreamsOrNull(null) ?: return null
                // Only the first 80 matches in list order are turned into channels.
                movies.filter { normalize(it.name).contains(q) }.take(MAX_RESULTS)
                    .forEach { list.add(toChannel(it, xt, ChannelType.MOVIE)) }
            }
            "series" -> {
                val series = xt.getSeriesOrNull(null) ?: return null
                series.filter { normalize(it.name).contains(q) }.take(MAX_RESULTS)
                    .forEach { list.add(toSeriesChannel(it)) }
            }
            else -> {
                val live = xt.getLiveStreamsOrNull(null) ?: return null
                live.filter { normalize(it.name).contains(q) }.take(MAX_RESULTS)
                    .forEach { list.add(toChannel(it, xt, ChannelType.LIVE)) }
            }
        }
        return list
    }

    /**
     * Only live names go through ChannelNameFilter.clean. Movie names stay raw.
     */
    private fun toChannel(s: XtreamStream, xt: XtreamClient, type: ChannelType) =
        Channel(id = s.streamIdString, name = if (type == ChannelType.LIVE) ChannelNameFilter.clean(s.name) else s.name, streamUrl = xt.buildStreamUrl(s.streamIdString, if (type == ChannelType.MOVIE) "movie" else "live", s.containerExtension), logoUrl = s.streamIcon, type = type, categoryId = s.categoryId, containerExtension = s.containerExtension)
    /**
     * No container extension is set, and the stream URL is empty; series cards are opened by id,
     * not played directly.
     */
    private fun toSeriesChannel(s: XtreamSeries) =
        Channel(id = s.seriesId.toString(), name = s.name, streamUrl = "", logoUrl = s.cover, type = ChannelType.SERIES, categoryId = s.categoryId)

    /**
     * Binds Channel results to cards. A card click reports the position bound at that time, while
     * the menu reads the holder's current position when it opens.
     */
    class SearchAdapter(val items: List<Channel>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<SearchAdapter.VH>() {
        companion object {
            // Card handlers the dispatchers (IndexedClickListener, CallbackClickListener,
            // CallbackLongClickListener) call.
            @JvmStatic fun onCardClick(adapter: SearchAdapter, index: Int, view: View) = adapter.onClick(index)
            @JvmStatic fun onMenuClick(openMenu: () -> Unit, view: View) = openMenu()
            /**
             * Returns true so the long press is consumed and no ordinary click follows.
             */
            @JvmStatic fun onMenuLongClick(openMenu: () -> Unit, view: View): Boolean { openMenu(); return true }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.ivChannelLogo)
            val fallback: TextView = v.findViewById(R.id.tvLogoFallback)
            val name: TextView = v.findViewById(R.id.tvChannelName)
            val meta: TextView = v.findViewById(R.id.tvChannelType)
            val badge: TextView = v.findViewById(R.id.tvBadge)
            val btnMore: View = v.findViewById(R.id.btnCardMore)
            val card: View = v.findViewById(R.id.cardRoot)
        }
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_phone_channel, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, p: Int) {
            val ch = items[p]; val ctx = h.itemView.context
            val d = ctx.resources.displayMetrics.density
            val isPoster = ch.type == ChannelType.MOVIE || ch.type == ChannelType.SERIES
            // The card height is taken as dp and scaled by density. Example: 120 at density 2.75
            // gives 330 px, applied to both logo and fallback so they line up.
            val logoHeightPx = (UiScaleManager.calculateCardHeight(ctx, isPoster) * d).toInt()
            h.logo.layoutParams = h.logo.layoutParams.apply { height = logoHeightPx }
            h.fallback.layoutParams = h.fallback.layoutParams.apply { height = logoHeightPx }
            // Posters fill the frame cropped. Channel logos get 8 dp of padding and fit inside,
            // for example 16 px at density 2.
            if (isPoster) {
                h.logo.setPadding(0, 0, 0, 0)
                h.logo.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                val padding = (8 * d).toInt()
                h.logo.setPadding(padding, padding, padding, padding)
                h.logo.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            h.name.text = ch.name
            // Every field is set on each bind because holders are recycled and would keep values
            // from earlier items.
            h.meta.visibility = View.GONE
            when (ch.type) {
                ChannelType.SERIES -> { h.badge.text = I18n.t(ctx, "badge_series"); h.badge.visibility = View.VISIBLE }
                ChannelType.MOVIE -> { h.badge.text = I18n.t(ctx, "badge_movie"); h.badge.visibility = View.VISIBLE }
                else -> { h.badge.text = I18n.t(ctx, "badge_live"); h.badge.visibility = View.VISIBLE }
            }
            h.card.setOnClickListener(IndexedClickListener(this, p, 1))
            // The position is read when the menu opens, so a recycled or shifted holder picks the
            // right item. NO_POSITION opens nothing, and closing the menu rebinds every card.
            val openMenu = {
                val pos = h.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    items.getOrNull(pos)?.let { PhoneContextMenu.show(ctx, it) { notifyDataSetChanged() } }
                }
                Unit
            }
            h.btnMore.setOnClickListener(CallbackClickListener(openMenu, 1))
            h.card.setOnLongClickListener(CallbackLongClickListener(openMenu, 1))
            // A missing or blank logo shows a text fallback of the first two characters
            // uppercased, for example "bbc one" → "BB".
            if (!ch.logoUrl.isNullOrBlank()) {
                h.logo.visibility = View.VISIBLE; h.fallback.visibility = View.GONE
                h.logo.load(ch.logoUrl) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
            } else { h.logo.visibility = View.GONE; h.fallback.visibility = View.VISIBLE; h.fallback.text = ch.name.take(2).uppercase() }
        }
    }

    companion object {
        /**
         * MIN_CHARS counts trimmed characters, MAX_RESULTS caps each search, and DEBOUNCE_MS is
         * the typing pause in milliseconds.
         */
        private const val MIN_CHARS = 3; private const val MAX_RESULTS = 80; private const val DEBOUNCE_MS = 600L
        /**
         * Matches runs of Unicode combining marks, which NFD separates from their base letters.
         */
        private val MARKS = Regex("\\p{M}+")

        /** The close button (PhoneRouteClickListener). */
        @JvmStatic fun onCloseClick(activity: PhoneSearchActivity, view: View) = activity.finish()
    }
}
