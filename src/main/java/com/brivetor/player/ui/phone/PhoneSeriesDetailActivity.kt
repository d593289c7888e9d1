/*
 * Shows one series' details and lets the user pick a season and start an episode. onCreate reads
 * the series id, name and cover from the intent and starts loadDetail, which fetches a
 * SeriesDetail off the main thread and hands it to bindDetail. bindDetail fills the header and the
 * season chips, then selects the first season, and selectSeason redraws the episode rows. Tapping
 * a row publishes that season as PlaylistManager.currentPlaylist and opens PhonePlayerActivity at
 * the row's index. Favorite and follow state live in UserLibrary and SeriesFollow, and the icons
 * are re-read from them after each toggle and on resume.
 */
package com.brivetor.player.ui.phone

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.I18n
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.SeriesDetail
import com.brivetor.player.data.SeriesFollow
import com.brivetor.player.data.SeriesSeasonBundle
import com.brivetor.player.data.UserLibrary
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.data.XtreamEpisode
import com.brivetor.player.monetize.Ads
import com.brivetor.player.monetize.Billing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone series detail — full metadata (backdrop/poster/genre/cast/plot) plus a
 * Season chip row and an episode list per selected season. Each episode row
 * opens the player with the season's episodes as the current playlist.
 */
class PhoneSeriesDetailActivity : AppCompatActivity() {

    /**
     * Stays empty when the intent has no id; then loadDetail shows an error and toggleFavorite
     * does nothing.
     */
    private var seriesId = ""
    private var seriesName = ""
    /**
     * Null when PlaylistManager has no Xtream client; loadDetail then shows the relogin error, and
     * playEpisode returns without any message.
     */
    private var client: XtreamClient? = null
    private lateinit var library: UserLibrary

    /**
     * Set only by a successful bindDetail; toggleFollow and the auto-follow calls need it, so they
     * do nothing before the load finishes.
     */
    private var detail: SeriesDetail? = null

    private lateinit var detailContent: View
    private lateinit var detailProgress: ProgressBar
    private lateinit var detailError: TextView
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnFollow: ImageButton
    private lateinit var seasonContainer: LinearLayout
    private lateinit var episodeContainer: LinearLayout
    private lateinit var poster: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var titleView: TextView
    private lateinit var genreView: TextView
    private lateinit var metaView: TextView
    private lateinit var directorView: TextView
    private lateinit var castView: TextView
    private lateinit var plotView: TextView

    /**
     * Registered as a field so the launcher exists before the activity starts; the result is
     * ignored, so following works whether or not permission is granted.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best effort */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_series_detail)
        I18n.apply(window.decorView)

        // Missing extras become empty strings, which later checks treat as absent.
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        // This is the cover the caller passed in. bindDetail only replaces it with the server
        // cover when it is null or blank.
        seriesCover = intent.getStringExtra(EXTRA_SERIES_COVER)
        client = PlaylistManager.getXtreamClient(this)
        library = UserLibrary(this)

        bindViews()

        if (seriesName.isNotEmpty()) titleView.text = seriesName

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(PhoneSeriesDetailClickListener(this, 0))
        btnFavorite.setOnClickListener(PhoneSeriesDetailClickListener(this, 1))
        btnFollow.setOnClickListener(PhoneSeriesDetailClickListener(this, 2))
        // The favorite state comes from local storage, so the icon can be set before the network
        // load returns.
        updateFavoriteIcon()

        loadDetail()

        Ads.native(this, findViewById(R.id.adNative))
    }

    override fun onResume() {
        super.onResume()
        // Ads slot hides itself when ad-free flips on (Billing.isAdFree).
        if (Billing.isAdFree(this)) findViewById<View>(R.id.adNative)?.visibility = View.GONE
        // Episode progress may have changed in the player; re-render the
        // selected season without reloading the details.
        selectedSeason.let { idx ->
            if (idx in seasons.indices) renderEpisodes(seasons[idx])
        }
        // Refreshed here because the favorite (and the follow, which playing an episode turns on)
        // may have changed in another screen while this one was paused.
        updateFavoriteIcon()
        updateFollowIcon()
    }

    private fun bindViews() {
        detailContent = findViewById(R.id.detailContent)
        detailProgress = findViewById(R.id.detailProgress)
        detailError = findViewById(R.id.detailError)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnFollow = findViewById(R.id.btnFollow)
        seasonContainer = findViewById(R.id.seasonContainer)
        episodeContainer = findViewById(R.id.episodeContainer)
        poster = findViewById(R.id.detailPoster)
        backdrop = findViewById(R.id.detailBackdrop)
        // In landscape, shrink the backdrop container so the season/episode
        // list gets more room without changing the portrait layout.
        val landscape = resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // dp(130) at density 2.0 gives 260 px; only the height of the backdrop's parent is
        // changed.
        if (landscape) {
            (backdrop.parent as View).layoutParams.height = dp(130)
        }
        titleView = findViewById(R.id.detailTitle)
        genreView = findViewById(R.id.detailGenre)
        metaView = findViewById(R.id.detailMeta)
        directorView = findViewById(R.id.detailDirector)
        castView = findViewById(R.id.detailCast)
        plotView = findViewById(R.id.detailPlot)
    }

    /** Convert dp to px at the device density. */
    private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()

    /**
     * Checks the id and client first, then dims the content instead of hiding it, so the title
     * from the intent stays readable while the request runs.
     */
    private fun loadDetail() {
        if (seriesId.isEmpty()) { showError(I18n.t(this, "series_info_failed")); return }
        val c = client ?: run { showError(I18n.t(this, "server_info_not_found_relogin")); return }
        detailProgress.visibility = View.VISIBLE
        detailError.visibility = View.GONE
        detailContent.alpha = 0.35f
        lifecycleScope.launch {
            // Any exception from getSeriesDetail becomes null, so a network or parse failure takes
            // the same error path as an empty result.
            val d = withContext(Dispatchers.IO) {
                try {
                    c.getSeriesDetail(seriesId)
                } catch (e: Exception) {
                    null
                }
            }
            // This runs back on the main dispatcher from lifecycleScope, so the views can be
            // touched. The coroutine is cancelled if the activity is destroyed.
            detailProgress.visibility = View.GONE
            detailContent.alpha = 1f
            if (d == null) showError(I18n.t(this@PhoneSeriesDetailActivity, "series_details_load_failed"))
            else bindDetail(d)
        }
    }

    /**
     * Used as the poster fallback, the episode thumbnail fallback, the favorite logo and the
     * player's channel_logo extra.
     */
    private var seriesCover: String? = null

    /**
     * The server name overrides the intent name only when it is non-empty; episodeName later uses
     * the overridden value.
     */
    private fun bindDetail(d: SeriesDetail) {
        detail = d
        // A favorited series is followed automatically.
        if (library.isFavorite(seriesId)) SeriesFollow.auto(this, d)
        btnFollow.visibility = View.VISIBLE
        updateFollowIcon()
        if (d.name.isNotEmpty()) {
            seriesName = d.name
            titleView.text = d.name
        }
        // The intent cover wins when one was passed in. Otherwise the server cover fills it, so
        // later fallbacks have a value.
        if (seriesCover.isNullOrBlank()) seriesCover = d.cover
        // Poster — falls back to the cover passed in with the intent.
        poster.load(d.cover?.takeIf { it.isNotBlank() } ?: seriesCover) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
        // Takes the first non-null, non-blank entry of the backdrop list; when there is none, the
        // backdrop shows the cover instead.
        val backdropUrl = d.backdrop.firstOrNull { !it.isNullOrBlank() }
        if (backdropUrl != null) {
            backdrop.load(backdropUrl) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
        } else {
            backdrop.load(d.cover?.takeIf { it.isNotBlank() } ?: seriesCover) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
        }

        // Genre — skip entirely when empty.
        genreView.text = d.genre.orEmpty()
        genreView.visibility = if (d.genre.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Meta strip: release date · ★ rating. Drop missing fields.
        val meta = buildList {
            if (!d.releaseDate.isNullOrEmpty()) add(d.releaseDate)
            if (!d.rating.isNullOrEmpty()) add("★ " + d.rating)
        }.joinToString("  •  ")
        // With releaseDate "2020" and rating "7.5" the strip reads "2020  •  ★ 7.5"; with only the
        // rating it reads "★ 7.5"; with neither it is hidden.
        metaView.text = meta
        metaView.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE

        // Director / Cast / Plot — every block hides cleanly when the server omits it.
        directorView.text = d.director?.let { I18n.t(this, "director_format").replace("{name}", it) }.orEmpty()
        // Visibility is judged on the raw field, so an empty director hides the row even though
        // the formatted text was set.
        directorView.visibility = if (d.director.isNullOrEmpty()) View.GONE else View.VISIBLE
        castView.text = d.cast?.let { I18n.t(this, "cast_format").replace("{cast}", it) }.orEmpty()
        castView.visibility = if (d.cast.isNullOrEmpty()) View.GONE else View.VISIBLE
        plotView.text = d.plot.orEmpty()
        plotView.visibility = if (d.plot.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Seasons are kept in the server's order, and chip indices and selectedSeason both index
        // this list.
        seasons = d.seasons
        renderSeasons()
        // Open on the first season by default. Selecting it also renders its episodes.
        if (seasons.isNotEmpty()) selectSeason(0) else renderEmptyEpisodes(I18n.t(this, "no_episodes_found"))
    }

    private var seasons: List<SeriesSeasonBundle> = emptyList()
    /**
     * Stays -1 until a season is selected, which lets onResume skip re-rendering before the load
     * has finished.
     */
    private var selectedSeason: Int = -1
    /**
     * Runs parallel to seasons: chip i selects seasons[i], and selectSeason restyles chips by the
     * same index.
     */
    private val seasonChips = mutableListOf<TextView>()

    /**
     * Rebuilds the chip row from scratch each time, so calling it again leaves no duplicate chips.
     */
    private fun renderSeasons() {
        seasonContainer.removeAllViews()
        seasonChips.clear()
        // One chip per season: a plain TextView whose selected state is
        // styled in selectSeason — no separate chip layout file.
        seasons.forEachIndexed { i, s ->
            val chip = TextView(this).apply {
                // A blank name falls back to the localized format with {n} replaced; season number
                // 3 gives the format text with "3".
                text = s.name.ifBlank { I18n.t(this@PhoneSeriesDetailActivity, "season_number_format").replace("{n}", s.seasonNumber.toString()) }
                textSize = 14f
                val pad = dp(16); setPadding(pad, dp(8), pad, dp(8))
                // The click captures the loop index, not the season object, so it stays tied to
                // the position in seasons.
                setOnClickListener(IndexedClickListener(this@PhoneSeriesDetailActivity, i, 2))
            }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) }
            seasonContainer.addView(chip, params)
            seasonChips += chip
        }
    }

    private fun selectSeason(idx: Int) {
        // Out-of-range indices are ignored, so an empty season list never sets a selection.
        if (idx !in seasons.indices) return
        selectedSeason = idx
        seasonChips.forEachIndexed { i, t ->
            val active = i == idx
            t.setBackgroundResource(if (active) R.drawable.bg_category_active else R.drawable.bg_search_view)
            t.setTextColor(ContextCompat.getColor(this, if (active) R.color.gold_primary else R.color.text_secondary))
        }
        renderEpisodes(seasons[idx])
    }

    /**
     * Clears the container first; a season with no episodes then gets a single centered message
     * instead of rows.
     */
    private fun renderEpisodes(season: SeriesSeasonBundle) {
        episodeContainer.removeAllViews()
        if (season.episodes.isEmpty()) {
            renderEmptyEpisodes(I18n.t(this, "no_episodes_in_season"))
            return
        }
        val inflater = LayoutInflater.from(this)
        season.episodes.forEachIndexed { i, e ->
            val row = inflater.inflate(R.layout.item_phone_episode, episodeContainer, false)
            bindEpisodeRow(row, season, e, i)
            episodeContainer.addView(row)
        }
    }

    /**
     * Appends the message without clearing, so callers are expected to have emptied the container.
     */
    private fun renderEmptyEpisodes(msg: String) {
        episodeContainer.addView(TextView(this).apply {
            text = msg
            setTextColor(ContextCompat.getColor(this@PhoneSeriesDetailActivity, R.color.text_secondary))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, dp(24))
        })
    }

    /** Fill in one episode row. The saved watch position drives the
     *  progress strip, so the row is current each time it is re-rendered. */
    private fun bindEpisodeRow(
        row: View,
        season: SeriesSeasonBundle,
        ep: XtreamEpisode,
        episodeIndex: Int
    ) {
        // Season 2, episode 5 gives "S2E5", which stands in for a blank title and always leads the
        // meta line.
        val code = "S" + season.seasonNumber.toString() + "E" + ep.episodeNum.toString()
        val title = ep.title.ifBlank { code }
        row.findViewById<TextView>(R.id.epTitle).text = title
        val durStr = ep.info?.duration?.takeIf { !it.isNullOrBlank() }
        // The same id string keys the watched flag, the saved progress and the player's
        // channel_id, so they all stay linked.
        val epKey = ep.idString
        val watched = library.isWatched(epKey)
        row.findViewById<TextView>(R.id.epMeta).text = buildString {
            append(code)
            if (durStr != null) append("  •  ").append(durStr)
            if (watched) append("  •  ✓ ").append(I18n.t(this@PhoneSeriesDetailActivity, "watched"))
        }
        // Watched items dim slightly so the user can find unplayed episodes
        // at a glance.
        row.alpha = if (watched) 0.6f else 1f

        // Progress strip on a 0..1000 scale.
        val prog = library.getProgress(epKey)
        val strip = row.findViewById<ProgressBar>(R.id.epProgress)
        // Shown when the episode is watched or has a saved duration above zero; otherwise it is
        // hidden even if a position exists.
        strip.visibility = if (watched || (prog != null && prog.duration > 0)) View.VISIBLE else View.GONE
        strip.progress = when {
            watched -> 1000
            // Position 1800 of duration 3600 gives (1800*1000)/3600 = 500, a half-filled strip.
            // maxOf keeps the divisor at least 1.
            prog != null -> ((prog.position * 1000) / maxOf(prog.duration, 1L)).toInt()
            else -> 0
        }

        // Thumbnail — falls back to the parent series cover when the
        // per-episode movie_image is missing.
        val thumb = row.findViewById<ImageView>(R.id.epThumb)
        val cover = seriesCover?.takeIf { !it.isBlank() }
        // Uses the episode's own image when it is non-blank; otherwise it uses the non-blank
        // series cover.
        val src = ep.info?.movieImage?.takeIf { !it.isNullOrBlank() } ?: cover
        if (src != null) {
            thumb.load(src) {
                crossfade(true)
                placeholder(R.drawable.ic_channel_placeholder)
                error(R.drawable.ic_channel_placeholder)
                // Fall back to the series cover if the episode image fails to load.
                if (src != cover && cover != null) {
                    // Only added when the episode image was tried first, so a failing cover never
                    // retries itself.
                    listener(onError = { _, _ -> thumb.load(cover) })
                }
            }
        } else {
            thumb.setImageResource(R.drawable.ic_channel_placeholder)
        }

        // The click listener is set on the epRoot view inside the row, not on the row itself.
        row.findViewById<View>(R.id.epRoot).setOnClickListener {
            playEpisode(season, ep, episodeIndex)
        }
    }

    /**
     * Refuses to play when the built URL or the episode id is empty and shows a toast instead.
     */
    private fun playEpisode(season: SeriesSeasonBundle, ep: XtreamEpisode, episodeIndex: Int) {
        val c = client ?: return
        val url = c.buildEpisodeUrl(ep)
        // Only the tapped episode is checked; other entries in the playlist may still carry empty
        // URLs.
        if (url.isEmpty() || ep.idString.isEmpty()) {
            Toast.makeText(this, I18n.t(this, "episode_cannot_play"), Toast.LENGTH_SHORT).show()
            return
        }
        // Publish every episode of the current season as the current playlist.
        PlaylistManager.currentPlaylist = season.episodes.map { e ->
            Channel(
                id = e.idString,
                name = episodeName(season, e),
                streamUrl = c.buildEpisodeUrl(e),
                category = "Dizi",
                type = ChannelType.SERIES,
                containerExtension = e.containerExtension
            )
        }
        // Playing an episode auto-follows the series.
        detail?.let { SeriesFollow.auto(this, it) }
        // current_index matches the tapped episode's position in currentPlaylist, because map
        // keeps the order of season.episodes.
        startActivity(Intent(this, PhonePlayerActivity::class.java).apply {
            putExtra("channel_id", ep.idString)
            putExtra("channel_name", episodeName(season, ep))
            putExtra("stream_url", url)
            putExtra("channel_type", "SERIES")
            putExtra("current_index", episodeIndex)
            putExtra("container_ext", ep.containerExtension)
            putExtra("channel_logo", seriesCover)
        })
    }

    /**
     * With title "Pilot" and series "Show" the result is "Pilot - Show"; with a blank title it is
     * "S1E1 - Show"; with no series name it is just the base.
     */
    private fun episodeName(
        season: SeriesSeasonBundle,
        ep: XtreamEpisode,
        fallback: String = "S" + season.seasonNumber.toString() + "E" + ep.episodeNum.toString()
    ): String {
        val base = ep.title.ifBlank { fallback }
        return if (seriesName.isNotEmpty()) "$base - $seriesName" else base
    }

    /**
     * Hides the whole content block, not just dims it, so only the error text remains visible
     * below the toolbar.
     */
    private fun showError(msg: String) {
        detailContent.visibility = View.GONE
        detailError.text = msg
        detailError.visibility = View.VISIBLE
    }

    /**
     * toggleFavorite returns the new state, so true means the series was just added with the
     * current name and cover.
     */
    private fun toggleFavorite() {
        if (seriesId.isEmpty()) return
        val isFav = library.toggleFavorite(
            LibraryItem(
                id = seriesId,
                name = seriesName,
                logo = seriesCover,
                url = "",
                streamType = "series"
            )
        )
        updateFavoriteIcon()
        // Favoriting also auto-follows the series.
        if (isFav) detail?.let { SeriesFollow.auto(this, it); updateFollowIcon() }
        Toast.makeText(
            this,
            I18n.t(this, if (isFav) "added_to_favorites" else "removed_from_favorites"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The follow button stays hidden until bindDetail runs, and this guard covers any earlier
     * call.
     */
    private fun toggleFollow() {
        val d = detail ?: return
        // The permission prompt is tied only to turning following on, never to turning it off.
        val now = SeriesFollow.toggle(this, d)
        // Following is the moment to ask for notification permission on
        // Android 13+, when it hasn't been granted yet.
        if (now && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        updateFollowIcon()
        Toast.makeText(
            this,
            I18n.t(
                this,
                if (now) "follow_on" else "follow_off"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Reads the follow state by seriesId, so it shows the stored state even after an auto-follow
     * from favoriting or playing.
     */
    private fun updateFollowIcon() {
        val following = SeriesFollow.isFollowing(this, seriesId)
        btnFollow.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (following) R.color.gold_light else R.color.text_muted)
        )
        btnFollow.contentDescription = I18n.t(
            this,
            if (following) "follow_on" else "follow_off"
        )
    }

    private fun updateFavoriteIcon() {
        // An empty id is always shown as not favorited, with no lookup in the library.
        val fav = seriesId.isNotEmpty() && library.isFavorite(seriesId)
        btnFavorite.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (fav) R.color.gold_light else R.color.text_muted)
        )
        btnFavorite.contentDescription = I18n.t(
            this,
            if (fav) "remove_favorite" else "add_favorite"
        )
    }

    /**
     * Intent extra keys that callers use to start this activity.
     */
    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_TAB = "tab"

        // Click handlers the dispatchers (PhoneSeriesDetailClickListener, IndexedClickListener)
        // call.
        @JvmStatic fun onBackClick(activity: PhoneSeriesDetailActivity, view: View) = activity.finish()
        @JvmStatic fun onFavoriteClick(activity: PhoneSeriesDetailActivity, view: View) = activity.toggleFavorite()
        @JvmStatic fun onFollowClick(activity: PhoneSeriesDetailActivity, view: View) = activity.toggleFollow()
        @JvmStatic fun onSeasonChipClick(activity: PhoneSeriesDetailActivity, index: Int, view: View) = activity.selectSeason(index)
    }
}
