/*
 * Shows the active playlist's live channels with their guide listings across a time window that
 * starts when the grid is built, and lets the user open a channel or toggle reminders on upcoming
 * programs. onCreate binds the views and calls reload, which cancels any earlier load and fetches
 * live streams on an IO thread. It then loads guide data, posting progress to the UI thread, and
 * either shows a message or hands the result to buildTimeline. buildTimeline stores the window
 * bounds and the rendered list, draws the hour ruler, and inflates one row per channel, with cells
 * only for listings that overlap the window. The companion's static handlers are the entry points
 * for clicks and the permission result, and a reminder toggle rebuilds the whole grid from the
 * stored list.
 */
package com.brivetor.player.ui.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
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
import coil.Coil
import coil.request.ImageRequest
import com.brivetor.player.R
import com.brivetor.player.data.EpgChannelItem
import com.brivetor.player.data.EpgManager
import com.brivetor.player.data.I18n
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ProgramReminder
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.data.XtreamEpgListing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone timeline guide: a 6-hour grid of live channels with their programs.
 * Tapping a row opens the channel; tapping a future program toggles a reminder.
 *
 * Rows + programs come from [EpgManager.loadChannelsWithEpg].
 */
class PhoneEpgActivity : AppCompatActivity() {

    /**
     * All view fields are lateinit and bound in onCreate, so any method touching them must run
     * after setContentView.
     */
    private lateinit var ruler: LinearLayout
    private lateinit var channelList: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var progressRow: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var emptyText: TextView

    /**
     * Formats both the ruler ticks and each cell's start-end range in the device locale.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var loadJob: Job? = null
    /**
     * windowStartMs and windowEndMs are set together by buildTimeline and read by bindRow to drop
     * listings outside the window; both are 0 until the first build.
     */
    private var windowStartMs = 0L
    private var windowEndMs = 0L
    /**
     * This holds the list last passed to buildTimeline, so a reminder toggle can redraw without
     * reloading and openChannel can find a row's index.
     */
    private var rendered: List<EpgChannelItem> = emptyList()

    /** Layout sizes (in dp, converted via [dp]) and program cell background colors. */
    companion object {
        private const val HOURS = 6
        // Each ruler tick label is this many dp wide, so one hour of ruler spans HOUR_DP.
        private const val HOUR_DP = 120                 // timeline time-unit scale
        private const val CELL_W_DP = 100               // fixed program cell width
        private const val CELL_MARGIN_DP = 20           // clear gap between cells
        private const val NAME_BLOCK_DP = 100           // channel label area width
        // The high byte is alpha, so both cell colors are translucent tints over the row
        // background.
        private const val COLOR_NOW_CELL = 0x33F59E0B    // current program or reminder set
        private const val COLOR_LATER_CELL = 0x1A3B82F6  // other programs

        // Click handlers the dispatchers (EpgClickListener, PhoneMultiClickListener,
        // BooleanResultListener, DispatchingClickListener) call.
        @JvmStatic fun onBackClick(activity: PhoneEpgActivity, view: View) = activity.finish()
        @JvmStatic fun onRefreshClick(activity: PhoneEpgActivity, view: View) = activity.reload(force = true)
        @JvmStatic fun onRowClick(activity: PhoneEpgActivity, item: EpgChannelItem, view: View) = activity.openChannel(item)

        // A denial only shows a toast; the reminder that triggered the request stays saved either
        // way.
        @JvmStatic fun onNotifPermissionResult(activity: PhoneEpgActivity, granted: Boolean) {
            if (!granted) Toast.makeText(activity, I18n.t(activity, "permission_notif_required"), Toast.LENGTH_LONG).show()
        }

        /** A future programme's cell toggles its reminder. */
        @JvmStatic fun onReminderClick(item: EpgChannelItem, l: XtreamEpgListing, activity: PhoneEpgActivity, view: View) {
            // The reminder id joins the channel id and the start second, for example channel 42
            // starting at second 3600 gives "42_3600".
            val reminder = ProgramReminder(
                "${item.id}_${l.startSec()}",
                item.id,
                item.name,
                item.logo,
                item.url,
                l.title,
                l.startSec(),
                l.stopSec()
            )
            // The result is read as whether the reminder now exists, and it picks both the toast
            // text and whether to ask for permission.
            val added = ReminderManager.toggleReminder(activity, reminder)
            val msg = I18n.t(activity, if (added) "reminder_set" else "reminder_cancelled")
            Toast.makeText(activity, "${l.title} • $msg", Toast.LENGTH_SHORT).show()
            // POST_NOTIFICATIONS is a runtime permission only from API 33, and it is requested
            // only when a reminder was just added and the permission is not yet held.
            if (added && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // Rebuilding also resets the window start to the current time, so the ruler and the
            // cell filtering shift forward as well.
            activity.buildTimeline(activity.rendered) // refresh map to show the bell
        }
    }

    /**
     * Registering as a property initializer happens during construction, which meets AndroidX's
     * rule that result launchers be registered before the activity reaches STARTED.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), BooleanResultListener(this, 0)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_epg)
        I18n.apply(window.decorView)
        ruler = findViewById(R.id.timeRuler)
        channelList = findViewById(R.id.epgChannelList)
        progress = findViewById(R.id.epgProgress)
        progressText = findViewById(R.id.epgProgressText)
        progressRow = findViewById(R.id.epgProgressRow)
        statusText = findViewById(R.id.epgStatusText)
        emptyText = findViewById(R.id.epgEmpty)
        findViewById<ImageButton>(R.id.epgBack).setOnClickListener(EpgClickListener(this, 0))
        findViewById<ImageButton>(R.id.epgRefresh).setOnClickListener(EpgClickListener(this, 1))
        // The first load keeps the guide cache; only the refresh handler passes force = true.
        reload(force = false)
    }

    override fun onDestroy() {
        // Cancelling here stops an in-flight load from reaching views of a destroyed activity.
        loadJob?.cancel()
        super.onDestroy()
    }

    private fun reload(force: Boolean) {
        // The old job is cancelled before the views are cleared, so a slower earlier load cannot
        // append rows after this reset.
        loadJob?.cancel()
        channelList.removeAllViews()
        ruler.removeAllViews()
        emptyText.visibility = View.GONE
        statusText.visibility = View.GONE

        // Without an Xtream client nothing can be fetched, so the progress row is hidden and only
        // the playlist hint is shown.
        val xc = PlaylistManager.getXtreamClient(this)
        if (xc == null) {
            progressRow.visibility = View.GONE
            showEmpty(I18n.t(this, "epg_need_playlist"))
            return
        }
        // The cache key is the active playlist's key, or "default" when no playlist is active.
        val epg = EpgManager(this, PlaylistManager.activePlaylist(this)?.let(PlaylistManager::keyOf) ?: "default")
        if (force) epg.clearCache()

        progressRow.visibility = View.VISIBLE
        progress.progress = 0
        // The counter starts at "0 of 0" until the first progress callback arrives.
        progressText.text = I18n.t(this, "epg_channels_loading_format").replace("{loaded}", "0").replace("{total}", "0")

        loadJob = lifecycleScope.launch {
            try {
                val streams = withContext(Dispatchers.IO) { xc.getLiveStreams(null) }
                // Each isFinishing check follows a suspension point, because the activity may have
                // begun closing while the IO work ran.
                if (isFinishing) return@launch
                if (streams.isEmpty()) {
                    progressRow.visibility = View.GONE
                    showEmpty(I18n.t(this@PhoneEpgActivity, "no_live_channels"))
                    return@launch
                }
                val loaded = withContext(Dispatchers.IO) {
                    // The progress callback is invoked from the IO context, so each update is
                    // posted to the UI thread before it touches views.
                    epg.loadChannelsWithEpg(xc, streams) { n, total ->
                        runOnUiThread { updateProgress(n, total) }
                    }
                }
                if (isFinishing) return@launch
                progressRow.visibility = View.GONE
                // Streams existed but no channel came back with guide data, which gets its own
                // message, distinct from having no streams.
                if (loaded.isEmpty()) {
                    showEmpty(I18n.t(this@PhoneEpgActivity, "epg_not_defined_on_server"))
                    return@launch
                }
                buildTimeline(loaded)
            } catch (e: Exception) {
                // A load cancelled by a newer one (refresh) ends quietly; the newer load owns the views.
                if (e is CancellationException) throw e
                if (isFinishing) return@launch
                progressRow.visibility = View.GONE
                statusText.visibility = View.VISIBLE
                // An exception without a message falls back to the localized unknown-error text.
                statusText.text = I18n.t(this@PhoneEpgActivity, "epg_load_failed_with_error").replace("{error}", e.message ?: I18n.t(this@PhoneEpgActivity, "unknown_error"))
                showEmpty(I18n.t(this@PhoneEpgActivity, "epg_load_failed"))
            }
        }
    }

    /** Build the ruler + channel cards for the current 6-hour window. */
    private fun buildTimeline(loaded: List<EpgChannelItem>) {
        // The window begins at the current moment rather than on an hour boundary, so ruler ticks
        // read like 14:05, 15:05 and so on.
        val now = System.currentTimeMillis()
        windowStartMs = now
        windowEndMs = now + HOURS * 3_600_000L
        rendered = loaded
        buildRuler()
        channelList.removeAllViews()
        val inflater = LayoutInflater.from(this)
        loaded.forEach { item ->
            val row = inflater.inflate(R.layout.item_phone_epg, channelList, false)
            bindRow(row, item)
            channelList.addView(row)
        }
        emptyText.visibility = View.GONE
    }

    private fun buildRuler() {
        ruler.removeAllViews()
        // Corner block aligned over the channel-name column, so the ruler's time
        // ticks line up with the timeline.
        val corner = View(this).apply {
            // The corner is 1dp wider than the name block to match the column offset so the first
            // tick sits at the start of the cells.
            layoutParams = LinearLayout.LayoutParams(dp(NAME_BLOCK_DP) + dp(1), LinearLayout.LayoutParams.MATCH_PARENT)
        }
        ruler.addView(corner)
        // One tick per hour, spaced by the timeline scale (HOUR_DP).
        for (i in 0..HOURS) {
            val label = TextView(this)
            label.text = timeFmt.format(Date(windowStartMs + i * 3_600_000L))
            label.setTextColor(ContextCompat.getColor(this, R.color.gold_primary))
            label.textSize = 11f
            label.gravity = android.view.Gravity.CENTER
            label.setPadding(dp(4), 0, dp(4), 0)
            label.layoutParams = LinearLayout.LayoutParams(dp(HOUR_DP), LinearLayout.LayoutParams.MATCH_PARENT)
            ruler.addView(label)
        }
    }

    /** Fill the channel row: logo + name, label at left, program cells at the right. */
    private fun bindRow(row: View, item: EpgChannelItem) {
        val name: TextView = row.findViewById(R.id.epgChannelName)
        val nowLabel: TextView = row.findViewById(R.id.epgChannelNow)
        val logo: ImageView = row.findViewById(R.id.epgChannelLogo)
        val cells: LinearLayout = row.findViewById(R.id.epgCellsContainer)
        name.text = item.name
        // A channel with no current program shows the localized "no program info" text instead of
        // an empty label.
        nowLabel.text = item.currentProgram ?: I18n.t(this, "no_program_info")
        val url = item.logo
        // With a null or blank logo URL no request is made; otherwise the loader shows the
        // placeholder while loading and on error.
        if (!url.isNullOrBlank()) {
            val img = ImageRequest.Builder(logo.context).data(url).target(logo).crossfade(true)
                .placeholder(R.drawable.ic_channel_placeholder).error(R.drawable.ic_channel_placeholder).build()
            Coil.imageLoader(logo.context).enqueue(img)
        } else logo.setImageResource(R.drawable.ic_channel_placeholder)
        val now = System.currentTimeMillis()
        // Sorting by start time makes the cells read chronologically from left to right whatever
        // order the server sent.
        val listings = item.listings.sortedBy { startOf(it) }
        for (l in listings) {
            val s = startOf(l); val e = stopOf(l)
            // A listing is kept if it overlaps the window at all; with a window of 12:00-18:00, a
            // program running 11:30-12:30 is shown, but one ending exactly at 12:00 is skipped.
            if (e <= windowStartMs || s >= windowEndMs) continue
            // A program counts as now when it starts at or before now and ends strictly after now.
            addCell(cells, l, s <= now && now < e, item)
        }
        row.setOnClickListener(PhoneMultiClickListener(this, 9, item))
    }

    private fun addCell(cells: LinearLayout, l: XtreamEpgListing, isNow: Boolean, item: EpgChannelItem) {
        val s = startOf(l)
        val e = stopOf(l)
        val now = System.currentTimeMillis()
        // A listing is future only if it starts strictly after now, so one already in progress
        // cannot take a reminder.
        val isFuture = !isNow && s > now
        // The reminder lookup is skipped for non-future cells, so a past program never shows a
        // bell even if a reminder for it was stored.
        val hasReminder = isFuture && ReminderManager.isReminderSet(this, item.id, l.startSec())

        // Fixed-width program cell, inset from its neighbors by CELL_MARGIN_DP.
        // Title on top, time range below.
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A cell with a reminder gets the same highlight as the program on air.
            setBackgroundColor(if (isNow || hasReminder) COLOR_NOW_CELL else COLOR_LATER_CELL)
            setPadding(dp(6), dp(5), dp(6), dp(5))
            layoutParams = LinearLayout.LayoutParams(dp(CELL_W_DP), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(CELL_MARGIN_DP); marginEnd = dp(CELL_MARGIN_DP)
            }
            
            // Only future cells get a click handler, which is why onReminderClick only ever sees
            // upcoming programs.
            if (isFuture) {
                setOnClickListener(DispatchingClickListener(1, item, l, this@PhoneEpgActivity))
            }
        }
        val color = ContextCompat.getColor(this, if (isNow || hasReminder) R.color.gold_light else R.color.text_secondary)
        val muted = ContextCompat.getColor(this, if (isNow || hasReminder) R.color.gold_light else R.color.text_muted)
        
        cell.addView(TextView(this).apply {
            // A bell prefix marks programs with a reminder, and the rebuild in onReminderClick
            // makes it appear or disappear.
            val icon = if (hasReminder) "🔔 " else ""
            text = icon + l.title; setTextColor(color); textSize = 10f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        cell.addView(TextView(this).apply {
            text = "${timeFmt.format(Date(s))}-${timeFmt.format(Date(e))}"
            setTextColor(muted); textSize = 10f; maxLines = 1
        })
        cells.addView(cell)
    }

    private fun openChannel(item: EpgChannelItem) {
        val url = item.url
        // A channel without a stream URL does nothing on tap.
        if (url.isNullOrBlank()) return
        // If the item is not in the rendered list, indexOfFirst returns -1, and this is clamped to
        // 0 so the player always gets a valid index.
        val idx = rendered.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        startActivity(Intent(this, PhonePlayerActivity::class.java).apply {
            putExtra("channel_id", item.id)
            putExtra("channel_name", item.name)
            putExtra("stream_url", url)
            putExtra("channel_type", "LIVE")
            putExtra("current_index", idx)
            putExtra("container_ext", "ts")
        })
    }

    /**
     * Pixels are truncated, not rounded; for example 6dp at density 1.5 gives 9px, and 100dp at
     * 2.75 gives 275px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Listings carry epoch seconds, and all grid comparisons use milliseconds.
     */
    private fun startOf(l: XtreamEpgListing): Long = l.startSec() * 1000L
    /**
     * A missing or non-positive stop time falls back to start plus one hour, for example start
     * 1000s gives stop 4,600,000ms. If both are missing it returns 0, which the window check in
     * bindRow then filters out.
     */
    private fun stopOf(l: XtreamEpgListing): Long {
        val e = l.stopSec() * 1000L
        if (e > 0) return e
        val s = startOf(l)
        return if (s > 0) s + 3_600_000L else 0
    }

    private fun showEmpty(msg: String) {
        // This only shows the message; callers hide the progress row themselves before calling it.
        emptyText.text = msg
        emptyText.visibility = View.VISIBLE
    }

    internal fun updateProgress(n: Int, total: Int) {
        // With an unknown total the bar is left as is and only the loaded count is shown, which
        // also avoids dividing by zero.
        if (total <= 0) { progressText.text = I18n.t(this, "epg_channels_loading_single_format").replace("{loaded}", "$n"); return }
        // The percentage uses integer division, so 3 of 12 gives 25; the clamp keeps the bar
        // within 0-100 if n ever exceeds total.
        progress.progress = ((n * 100) / total).coerceIn(0, 100)
        progressText.text = I18n.t(this, "epg_channels_loading_format").replace("{loaded}", "$n").replace("{total}", "$total")
    }
}
