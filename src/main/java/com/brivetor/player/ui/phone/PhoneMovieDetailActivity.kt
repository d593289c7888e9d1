/*
 * Shows one VOD movie's details on a phone, starting with what the launching intent supplies and
 * then replacing it with server metadata. onCreate binds the views, reads the intent extras and
 * calls renderFallback, which shows the intent's name, cover and URL right away. It then calls
 * loadVodInfo, which fetches XtreamVodInfo off the main thread and passes the result, or null, to
 * render. The fallback and render steps set the shared streamUrl and coverUrl. playMovie reads
 * both to launch PhonePlayerActivity, and toggleFavorite reads both to build the LibraryItem it
 * stores in UserLibrary.
 */
package com.brivetor.player.ui.phone

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.UserLibrary
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.data.XtreamVodInfo
import com.brivetor.player.monetize.Ads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Telefon için VOD film detay ekranı:
 *  - Geniş kahraman görsel (backdrop)
 *  - Poster + başlık/tür/yıl/puan/süre
 *  - Yönetmen, oyuncular, tanım
 *  - Oynat ve favori butonları
 */
class PhoneMovieDetailActivity : AppCompatActivity() {

    private lateinit var backdrop: ImageView
    private lateinit var poster: ImageView
    private lateinit var title: TextView
    private lateinit var genre: TextView
    private lateinit var releaseDate: TextView
    private lateinit var rating: TextView
    private lateinit var duration: TextView
    private lateinit var director: TextView
    private lateinit var cast: TextView
    private lateinit var plot: TextView
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var playButton: TextView
    private lateinit var favButton: TextView

    /**
     * Created in onCreate and queried by id for the favorite label.
     */
    private lateinit var library: UserLibrary
    /**
     * Null when PlaylistManager has no Xtream client; then no metadata is fetched and no stream
     * URL can be built.
     */
    private var client: XtreamClient? = null

    /**
     * Copied from intent extras in onCreate; a missing string extra becomes "", and a missing
     * index becomes -1.
     */
    private var movieId: String = ""
    private var movieName: String = ""
    private var movieCover: String = ""
    private var movieUrl: String = ""
    private var movieExt: String = ""
    private var currentIndex: Int = -1
    /**
     * Stays null until render finds a non-blank cover; readers fall back to movieCover.
     */
    private var coverUrl: String? = null
    /**
     * Set first from the intent URL, then in render to that URL or, if it is empty, to a URL built
     * by the client.
     */
    private var streamUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_movie_detail)
        com.brivetor.player.data.I18n.apply(window.decorView)
        Ads.native(this, findViewById(R.id.adNative))

        backdrop = findViewById(R.id.movieBackdrop)
        // Yatay modda backdrop'u küçült — yükseklik ~130dp
        if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // Changing the existing params in place works here because the view has not been laid
            // out yet. At density 2.625, 130 × 2.625 = 341.25, which truncates to 341 px.
            val lp = backdrop.layoutParams
            lp.height = (130 * resources.displayMetrics.density).toInt()
        }
        poster = findViewById(R.id.moviePoster)
        title = findViewById(R.id.movieTitle)
        genre = findViewById(R.id.movieGenre)
        releaseDate = findViewById(R.id.movieReleaseDate)
        rating = findViewById(R.id.movieRating)
        duration = findViewById(R.id.movieDuration)
        director = findViewById(R.id.movieDirector)
        cast = findViewById(R.id.movieCast)
        plot = findViewById(R.id.moviePlot)
        progress = findViewById(R.id.movieProgress)
        error = findViewById(R.id.movieError)
        playButton = findViewById(R.id.btnPlayMovie)
        favButton = findViewById(R.id.btnFavoriteMovie)

        library = UserLibrary(this)
        client = PlaylistManager.getXtreamClient(this)

        movieId = intent.getStringExtra(EXTRA_MOVIE_ID) ?: ""
        movieName = intent.getStringExtra(EXTRA_MOVIE_NAME) ?: ""
        movieCover = intent.getStringExtra(EXTRA_MOVIE_COVER) ?: ""
        movieUrl = intent.getStringExtra(EXTRA_MOVIE_URL) ?: ""
        movieExt = intent.getStringExtra(EXTRA_MOVIE_EXT) ?: ""
        currentIndex = intent.getIntExtra(EXTRA_INDEX, -1)

        findViewById<android.widget.ImageButton>(R.id.btnMovieBack).setOnClickListener(MovieDetailClickListener(this, 0))
        playButton.text = com.brivetor.player.data.I18n.t(this, "play")
        playButton.setOnClickListener(MovieDetailClickListener(this, 1))
        favButton.setOnClickListener(MovieDetailClickListener(this, 2))

        // Fallback runs first so the title, artwork and an intent-supplied stream URL are usable
        // while the request is pending.
        renderFallback()
        loadVodInfo()
    }

    override fun onResume() {
        super.onResume()
        if (com.brivetor.player.monetize.Billing.isAdFree(this)) {
            findViewById<android.view.View>(R.id.adNative)?.visibility = android.view.View.GONE
        }
        // Reads the favorite state again on every resume, so the label shows changes made
        // elsewhere while paused.
        if (::favButton.isInitialized) refreshFavoriteLabel()
    }

    private fun renderFallback() {
        // A missing name extra shows the localized "movie" text.
        title.text = movieName.ifEmpty { com.brivetor.player.data.I18n.t(this, "movie") }
        plot.text = com.brivetor.player.data.I18n.t(this, "loading")
        streamUrl = movieUrl
        // A blank cover becomes null, so applyCover shows placeholders.
        applyCover(movieCover.takeIf { it.isNotBlank() })
        refreshFavoriteLabel()
    }

    private fun applyCover(cover: String?) {
        // Null or blank skips Coil and sets the placeholder on both images at once.
        if (cover.isNullOrBlank()) {
            backdrop.setImageResource(R.drawable.ic_channel_placeholder)
            poster.setImageResource(R.drawable.ic_channel_placeholder)
            return
        }
        // The placeholder shows while loading and stays if the load fails.
        backdrop.load(cover) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
        poster.load(cover) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
    }

    private fun loadVodInfo() {
        // Copied to a local so the nullable var can be smart-cast inside the coroutine.
        val c = client
        if (c == null) {
            progress.visibility = View.GONE
            // With no client, render(null) keeps the intent data and shows the fallback error.
            render(null)
            return
        }
        progress.visibility = View.VISIBLE
        error.visibility = View.GONE
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                // Any exception becomes null, so render takes the same path as a missing client.
                try { c.getVodInfo(movieId) } catch (e: Exception) {
                    Log.e("PhoneMovieDetail", "VOD bilgisi alınamadı: ${e.message}")
                    null
                }
            }
            // Skips view updates if the activity is already closing when the fetch returns.
            if (isFinishing) return@launch
            progress.visibility = View.GONE
            render(info)
        }
    }

    private fun render(info: XtreamVodInfo?) {
        val vod = info?.info
        // Each field below treats blank as absent: its view gets empty text and GONE, so missing
        // metadata leaves no gap.
        title.text = vod?.name?.takeIf { it.isNotBlank() } ?: movieName

        val g = vod?.genre?.takeIf { it.isNotBlank() }
        genre.text = g ?: ""
        genre.visibility = if (g != null) View.VISIBLE else View.GONE

        val rd = vod?.releaseDate?.takeIf { it.isNotBlank() }
        releaseDate.text = rd ?: ""
        releaseDate.visibility = if (rd != null) View.VISIBLE else View.GONE

        val r = vod?.rating?.takeIf { it.isNotBlank() }
        // For example, rating "7.5" is shown as "★ 7.5/10".
        rating.text = if (r != null) "★ $r/10" else ""
        rating.visibility = if (r != null) View.VISIBLE else View.GONE

        val d = vod?.duration?.takeIf { it.isNotBlank() }
        duration.text = d ?: ""
        duration.visibility = if (d != null) View.VISIBLE else View.GONE

        val dir = vod?.director?.takeIf { it.isNotBlank() }
        // The localized template's {name} token is replaced with the director text.
        director.text = dir?.let { com.brivetor.player.data.I18n.t(this, "director_format").replace("{name}", it) } ?: ""
        director.visibility = if (dir != null) View.VISIBLE else View.GONE

        val cst = vod?.cast?.takeIf { it.isNotBlank() }
        cast.text = cst?.let { com.brivetor.player.data.I18n.t(this, "cast_format").replace("{cast}", it) } ?: ""
        cast.visibility = if (cst != null) View.VISIBLE else View.GONE

        val pl = vod?.plot?.takeIf { it.isNotBlank() }
        // Plot stays visible; with no plot the localized "not available" text replaces the loading
        // message.
        plot.text = pl ?: com.brivetor.player.data.I18n.t(this, "no_plot_available")

        // Priority is coverBig, then movieImage, then the intent cover; if all are blank the
        // result is null.
        coverUrl = vod?.coverBig?.takeIf { it.isNotBlank() }
            ?: vod?.movieImage?.takeIf { it.isNotBlank() }
            ?: movieCover.takeIf { it.isNotBlank() }
        applyCover(coverUrl)

        // streamUrl: Intent'ten gelen yoksa Xtream client'tan üret
        val ext = movieExt.ifEmpty { info?.movieData?.containerExtension }
        // Empty when there is no client.
        val built = client?.buildStreamUrl(movieId, "movie", ext) ?: ""
        // A non-empty intent URL always wins over the built one.
        streamUrl = movieUrl.ifEmpty { built }
        // Without info the screen keeps the intent values and shows a notice instead of failing.
        if (info == null) showError(com.brivetor.player.data.I18n.t(this, "movie_detail_fallback"))
        refreshFavoriteLabel()
    }

    private fun showError(msg: String) {
        error.text = msg
        error.visibility = View.VISIBLE
    }

    private fun playMovie() {
        val url = streamUrl
        // An unresolved URL shows an error and launches nothing.
        if (url.isEmpty()) {
            showError(com.brivetor.player.data.I18n.t(this, "stream_url_unresolved"))
            return
        }
        // The displayed title and resolved cover are passed, but container_ext carries only the
        // intent's extension.
        startActivity(Intent(this, PhonePlayerActivity::class.java).apply {
            putExtra("channel_id", movieId)
            putExtra("channel_name", title.text.toString())
            putExtra("stream_url", url)
            putExtra("channel_type", "MOVIE")
            putExtra("current_index", currentIndex)
            putExtra("container_ext", movieExt)
            putExtra("channel_logo", coverUrl ?: movieCover)
        })
    }

    private fun toggleFavorite() {
        // Favorites are keyed by id, so an empty id makes this a no-op.
        if (movieId.isEmpty()) return
        // The returned state sets the label directly. The stored item captures the title, cover
        // and stream URL as they are at click time.
        val nowFav = library.toggleFavorite(
            LibraryItem(
                id = movieId,
                name = title.text.toString(),
                logo = coverUrl ?: movieCover,
                url = streamUrl,
                streamType = "movie"
            )
        )
        favButton.text = com.brivetor.player.data.I18n.t(
            this, if (nowFav) "remove_favorite" else "add_favorite"
        )
    }

    private fun refreshFavoriteLabel() {
        // An empty id counts as not favorite without querying the library.
        val isFav = movieId.isNotEmpty() && library.isFavorite(movieId)
        favButton.text = com.brivetor.player.data.I18n.t(this, if (isFav) "remove_favorite" else "add_favorite")
    }

    companion object {
        const val EXTRA_MOVIE_ID = "movie_id"
        const val EXTRA_MOVIE_NAME = "movie_name"
        const val EXTRA_MOVIE_COVER = "movie_cover"
        const val EXTRA_MOVIE_URL = "movie_url"
        const val EXTRA_MOVIE_EXT = "movie_ext"
        const val EXTRA_INDEX = "index"
        const val EXTRA_TAB = "tab"

        // Click handlers MovieDetailClickListener calls.
        @JvmStatic fun onBackClicked(activity: PhoneMovieDetailActivity, view: View) = activity.finish()
        /**
         * Being inside the class, these handlers can reach the private playMovie and
         * toggleFavorite.
         */
        @JvmStatic fun onPlayClicked(activity: PhoneMovieDetailActivity, view: View) = activity.playMovie()
        @JvmStatic fun onFavoriteClicked(activity: PhoneMovieDetailActivity, view: View) = activity.toggleFavorite()
    }
}
