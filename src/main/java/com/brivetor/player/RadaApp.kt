package com.brivetor.player

import android.app.Application
import com.brivetor.player.data.ChannelNameFilter
import com.brivetor.player.data.EpgManager
import com.brivetor.player.firebase.FirebaseKit
import com.brivetor.player.firebase.RemoteConfigManager
import com.brivetor.player.monetize.Ads
import com.brivetor.player.ui.tv.TvWebActivity

class RadaApp : Application() {

    // Number of currently started activities.
    private var started = 0
    // True only when the app actually went to the background between two
    // starts (see onActivityStopped), so a cold launch never fires the app-open ad.
    private var wentBackground = false

    override fun onCreate() {
        super.onCreate()

        // FirebaseInitProvider's work, done before anything below touches Firebase: Robolectric
        // creates manifest providers only when first resolved. A no-op once the provider ran.
        com.google.firebase.FirebaseApp.initializeApp(this)
        FirebaseKit.init(this)
        RemoteConfigManager.refreshAsync(this)

        // Apply the saved EPG time offset.
        EpgManager.offsetSec = EpgManager.getEpgOffsetHours(this) * 3600L

        ChannelNameFilter.load(this)

        // Apply system bar + keyboard insets app-wide: system bars and display cutout
        // padded on all sides, with the soft keyboard accounted for at the bottom.
        // Skipped on player screens — they work full-bleed.
        fun applyInsets(v: android.view.View, insets: androidx.core.view.WindowInsetsCompat): androidx.core.view.WindowInsetsCompat {
            val sb = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                androidx.core.view.WindowInsetsCompat.Type.displayCutout()
            )
            val ime = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime())
            // The keyboard inset overlaps the nav bar rather than adding to it, so the larger of
            // the two is used.
            val bottom = maxOf(sb.bottom, ime.bottom)
            v.setPadding(sb.left, sb.top, sb.right, bottom)
            return androidx.core.view.WindowInsetsCompat.CONSUMED
        }

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: android.app.Activity, s: android.os.Bundle?) {}
            // Drop the foreground pointer once this activity is no longer resumed.
            override fun onActivityPaused(a: android.app.Activity) {
                if (Ads.foreground === a) Ads.foreground = null
            }
            override fun onActivityResumed(a: android.app.Activity) {
                if (a is TvWebActivity) return
                // The ad SDK's own activities are never recorded as the foreground activity.
                if (!a.javaClass.name.contains("com.google.android.gms.ads")) {
                    Ads.foreground = a
                }
            }
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}

            // Return from background: show the app-open ad, except on player screens
            // or when the remote config flag disables it.
            override fun onActivityStarted(a: android.app.Activity) {
                // Post-increment tests the count before this start is added, so only the first
                // activity started after all were stopped can show the ad, and only after a real
                // trip to the background.
                if (started++ == 0 && wentBackground) {
                    val mayShow = a !is com.brivetor.player.ui.phone.PhonePlayerActivity &&
                        a !is TvWebActivity &&
                        RemoteConfigManager.phoneAppOpenEnabled(a)
                    if (mayShow) Ads.maybeAppOpen(a)
                }
                wentBackground = false
                if (a is com.brivetor.player.ui.phone.PhonePlayerActivity ||
                    a is TvWebActivity) return
                val content = a.findViewById<android.view.View>(android.R.id.content) ?: return
                // The tag keeps the listener from being installed twice, since onActivityStarted
                // runs again on every return to the activity.
                if (content.getTag(R.id.insets_applied) != null) return
                content.setTag(R.id.insets_applied, true)
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
                    applyInsets(v, insets)
                }
                // Insets may already have been dispatched before the listener existed, so ask for
                // a fresh pass.
                androidx.core.view.ViewCompat.requestApplyInsets(content)
            }
            override fun onActivityStopped(a: android.app.Activity) {
                // A configuration change such as rotation briefly drops the count to 0; that is
                // not treated as going to the background.
                if (--started == 0 && !a.isChangingConfigurations) {
                    wentBackground = true
                }
            }
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }
}
