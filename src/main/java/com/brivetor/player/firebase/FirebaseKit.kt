package com.brivetor.player.firebase

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.brivetor.player.BuildConfig
import com.brivetor.player.utils.DeviceUtils

/*
 * Guarded wrapper over Firebase Crashlytics + Analytics + Performance.
 *
 * 1. REPORTING MUST NEVER CRASH THE APP. Every public method swallows any
 *    throwable, so a broken crash reporter cannot become the new crash.
 *
 * 2. NO URL LEAKS. [sanitize] strips all URLs from any logged message,
 *    reported exception message or String event-param value.
 */
object FirebaseKit {

    /**
     * Matches from the scheme up to the next whitespace, so a URL's path, query string and
     * fragment are replaced with it.
     */
    private val URL_REGEX = Regex("https?://\\S+", RegexOption.IGNORE_CASE)

    /** Replace URLs with `<url>`, collapse line breaks and tabs into a space
     *  and cut the result to 240 characters. */
    fun sanitize(msg: String?): String {
        // A null message yields an empty string, never the text "null".
        return URL_REGEX.replace(msg.orEmpty(), "<url>")
            .replace("[\\r\\n\\t]+".toRegex(), " ")
            .take(240)
    }

    /** Sets the Crashlytics device keys (none of them a URL or user identifier). */
    fun init(context: Context) {
        val appContext = context.applicationContext
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("is_tv", DeviceUtils.isTv(appContext))
            // Capped at 64 characters because the manufacturer and model strings come from the
            // device.
            crashlytics.setCustomKey("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".take(64))
            crashlytics.setCustomKey("sdk_int", Build.VERSION.SDK_INT)
            crashlytics.setCustomKey("version_name", BuildConfig.VERSION_NAME)
        } catch (ignored: Throwable) {
            // A failing reporter must not crash the app.
        }
    }

    /** Firebase Analytics: sets the consent state. Ad-related consent follows
     *  [granted]; failures are swallowed. */
    fun updateConsent(context: Context, granted: Boolean) {
        try {
            val status = if (granted) {
                FirebaseAnalytics.ConsentStatus.GRANTED
            } else {
                FirebaseAnalytics.ConsentStatus.DENIED
            }
            FirebaseAnalytics.getInstance(context.applicationContext)
                .setConsent(
                    mapOf(
                        Pair(FirebaseAnalytics.ConsentType.AD_STORAGE, status),
                        Pair(FirebaseAnalytics.ConsentType.AD_USER_DATA, status),
                        Pair(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status),
                        // Analytics storage is always granted.
                        Pair(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED)
                    )
                )
        } catch (ignored: Throwable) {
            // A failing reporter must not crash the app.
        }
    }

    /** Firebase Analytics: log an event. Numbers are sent as long/double,
     *  booleans as text, and any other value is run through [sanitize] and
     *  cut to 100 characters. Failures are swallowed. */
    fun logEvent(context: Context, name: String, vararg params: Pair<String, Any>) {
        try {
            val bundle = Bundle()
            // Int and Float are widened so every such number reaches Analytics as a long or
            // double; any other type, such as Short or Byte, takes the string branch.
            params.forEach { (key, value) ->
                when (value) {
                    is Long -> bundle.putLong(key, value)
                    is Int -> bundle.putLong(key, value.toLong())
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putDouble(key, value.toDouble())
                    is Boolean -> bundle.putString(key, value.toString())
                    else -> {
                        // Strings are always sanitized so no raw URL leaks.
                        // The 100-character cap applies after sanitizing, which alone would allow
                        // up to 240.
                        bundle.putString(key, sanitize(value.toString()).take(100))
                    }
                }
            }
            FirebaseAnalytics.getInstance(context.applicationContext).logEvent(name, bundle)
        } catch (ignored: Throwable) {
            // A failing reporter must not crash the app.
        }
    }

    /** Report a non-fatal exception with a [tag] grouping prefix so reports
     *  are easy to sort in the Crashlytics dashboard. Safe no-op on failure. */
    fun logNonFatal(tag: String, reason: String, t: Throwable? = null) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("$tag: ${sanitize(reason)}")
            if (t != null) {
                // Keep the original cause in the stack, but the reported
                // exception's own message must be URL-free too.
                val causeMsg = sanitize(t.message)
                // When the throwable has no message, or only whitespace, the reason is used
                // instead so the report never reads just "tag: ".
                val safeMsg = if (causeMsg.isBlank()) sanitize(reason) else causeMsg
                crashlytics.recordException(RuntimeException("$tag: $safeMsg", t))
            } else {
                crashlytics.recordException(RuntimeException("$tag: ${sanitize(reason)}"))
            }
        } catch (ignored: Throwable) {
            // A failing reporter must not crash the app.
        }
    }

    /** Start a custom trace. Returns null (caller is expected to null-check)
     *  on any failure so a Performance outage can't stop the caller's work. */
    fun startTrace(name: String): Trace? = runCatching {
        // start() runs inside runCatching, so a trace that was created but failed to start is also
        // returned as null.
        FirebasePerformance.getInstance().newTrace(name).also { it.start() }
    }.getOrNull()

    /** Stop a trace started by [startTrace], adding the "items" metric when
     *  [metricValue] is not negative. Tolerant of a null trace (start() failed). */
    fun stopTrace(trace: Trace?, metricValue: Long = -1L) {
        if (trace == null) return
        runCatching {
            // Set before stop() so the metric belongs to the recorded trace; -1 or any negative
            // value means no metric.
            if (metricValue >= 0) trace.putMetric("items", metricValue)
            trace.stop()
        }
    }

    /** Convenience: trace a block. Returns the block's value even if the
     *  trace itself fails; [metricKey] gives the "items" metric of a non-null result. */
    inline fun <T> trace(name: String, noinline metricKey: ((T) -> Long)? = null, block: () -> T): T {
        val t = startTrace(name)
        var metric = -1L
        val result = try {
            block()
        } catch (e: Throwable) {
            // A failing block still stops its trace, without a metric, and the original throwable
            // is rethrown unchanged.
            stopTrace(t, -1L)
            throw e
        }
        // T may be nullable; a null result, or a metricKey that throws, leaves the metric at -1 so
        // none is sent.
        if (result != null && metricKey != null) {
            metric = runCatching { metricKey(result) }.getOrDefault(-1L)
        }
        stopTrace(t, metric)
        return result
    }
}
