/*
 * Covers the activity with a full-screen black overlay that shows a large HH:mm clock once the
 * configured number of minutes passes without a reset. The timeout is kept in private shared
 * preferences. It is read at construction and refreshed by a listener that start registers and
 * disable removes. All timing runs on a main-looper Handler: start and reset post the trigger,
 * activate adds the overlay and starts a tick every second, and dismiss stops the tick and
 * detaches the overlay.
 */
package com.brivetor.player.data

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screensaver — uzun süre hareketsizlikte minimal "saat" overlay'ini açar.
 */
class ScreensaverController(private val activity: Activity) {

    companion object { private const val OVERLAY_TAG = "iptv_screensaver"

        private const val PREFS_NAME           = "iptv_screensaver_prefs"
        private const val KEY_TIMEOUT_MINUTES  = "screensaver_timeout_minutes"
        /**
         * A timeout of 0 means the screensaver is off, and getLabel shows it as "Kapalı".
         */
        const val DEFAULT_TIMEOUT_MINUTES = 0

        fun getTimeoutMinutes(context: Context): Int =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_TIMEOUT_MINUTES, DEFAULT_TIMEOUT_MINUTES)

        fun setTimeoutMinutes(context: Context, minutes: Int) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_TIMEOUT_MINUTES, minutes).apply()

        fun getLabel(minutes: Int): String =
            if (minutes == 0) "Kapalı" else "$minutes dakika"
    }

    private val handler = Handler(Looper.getMainLooper())
    private val prefs   = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Converts minutes to milliseconds, so 5 becomes 300_000.
     */
    private var timeoutMs = prefs.getInt(KEY_TIMEOUT_MINUTES, DEFAULT_TIMEOUT_MINUTES) * 60_000L

    /**
     * Only updates the stored timeout. A trigger that is already posted keeps its old delay until
     * the next start or reset.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_TIMEOUT_MINUTES) {
            timeoutMs = prefs.getInt(KEY_TIMEOUT_MINUTES, DEFAULT_TIMEOUT_MINUTES) * 60_000L
        }
    }

    private var overlay: View?      = null
    private var clock:   TextView?  = null
    /**
     * The tick only reposts itself while this is true, so dismiss ends the loop by clearing it.
     */
    private var active  = false

    private val timeFmt = SimpleDateFormat("HH:mm", Locale("tr", "TR"))

    private val trigger = Runnable { activate() }

    private val tick = object : Runnable {
        override fun run() {
            clock?.text = timeFmt.format(Date())
            if (active) handler.postDelayed(this, 1000L)
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun start() {
        // The listener is registered before the timeout check, so later preference changes are
        // seen even when start is called while the screensaver is off.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        if (timeoutMs <= 0L) return
        if (overlay != null) return
        // Removing the trigger first means repeated calls leave only one pending trigger.
        handler.removeCallbacks(trigger)
        handler.postDelayed(trigger, timeoutMs)
    }

    fun reset() {
        // When the timeout is off, any shown overlay is removed and no new trigger is posted.
        if (timeoutMs <= 0L) { dismiss(); return }
        handler.removeCallbacks(trigger)
        // Activity closes a visible overlay before the countdown restarts.
        if (overlay != null) dismiss()
        handler.postDelayed(trigger, timeoutMs)
    }

    fun disable() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        handler.removeCallbacks(trigger)
        dismiss()
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun isFinishing() = activity.isFinishing || activity.isDestroyed

    private fun activate() {
        if (isFinishing()) return
        showOverlay()
        active = true
        // Removing the tick before posting it keeps a single tick loop running.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun dismiss() {
        active = false
        handler.removeCallbacks(tick)
        clock = null
        // The overlay is detached from whichever parent currently holds it.
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    fun showOverlay() {
        if (overlay != null) return

        // When there is no content view nothing is shown, but activate still sets active and
        // starts a tick that then updates nothing.
        val root = activity.window
            ?.decorView
            ?.findViewById<ViewGroup>(android.R.id.content)
            ?: return

        // Mükerrer ekleme koruması
        if (root.tag == OVERLAY_TAG) return

        val frame = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            // Being clickable and focusable makes touches and focus land on the overlay instead of
            // the views beneath it.
            isClickable = true
            isFocusable = true
            tag = OVERLAY_TAG
        }

        clock = TextView(activity).apply {
            setTextColor(0xFF2A3A4A.toInt())   // koyu gri-mavi
            textSize = 110f
            typeface = Typeface.MONOSPACE
            text = timeFmt.format(Date())
        }

        frame.addView(clock, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        // Added as the last child, so it draws over the existing content.
        root.addView(frame)
        overlay = frame
    }
}
