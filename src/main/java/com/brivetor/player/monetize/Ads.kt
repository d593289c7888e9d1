/*
 * Manages all ad display through a single object: it gathers user consent, starts the ads SDK
 * once, caches full-screen ads and shows banner, native, interstitial, rewarded and app-open ads
 * on phone and TV. Control starts at init or initTv, which request a consent update and call
 * start. start initializes the SDK at most once, preloads the full-screen ads and then runs the
 * banner and native requests queued before startup. Each show method empties its cached slot
 * before showing and preloads a replacement after dismissal, and the phone and TV paths share the
 * interstitial and rewarded slots. Gating combines the started flag, billing's ad-free state,
 * remote-config switches and, on TV, the tvAdFree flag, and onAdFreeChanged and setTvAdFree drop
 * cached ads when that state changes.
 */
package com.brivetor.player.monetize

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.brivetor.player.R
import com.brivetor.player.firebase.FirebaseKit
import com.brivetor.player.firebase.RemoteConfigManager

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

object Ads {
    /**
     * Cached app-open ad. preloadAppOpen fills it, and maybeAppOpen sets it to null just before
     * showing it; onAdFreeChanged also drops it.
     */
    private var appOpen: AppOpenAd? = null

    // Load time of the cached app-open ad, used to discard stale ads.
    private var appOpenLoadedAt: Long = 0L
    // App-open ads that finish loading before this elapsedRealtime timestamp are shown at once.
    // 0 = not in effect.  Set to now+5000 on cold start.
    private var coldStartUntil: Long = 0L
    /**
     * Single interstitial slot shared by the phone and TV paths. Both preloaders fill it and both
     * maybeInterstitial variants take from it, and each preloader returns early while it is
     * already filled.
     */
    private var interstitial: InterstitialAd? = null
    /**
     * Containers currently holding a phone banner or native ad, so onAdFreeChanged can tear them
     * down. The WeakHashMap backing lets a container drop out once nothing else references it. The
     * synchronized wrapper guards single calls, but iteration still has to lock the set, as
     * onAdFreeChanged does.
     */
    private val activeContainers = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<ViewGroup, Boolean>())
    )
    /**
     * Activity that receives a cold-start app-open ad when one finishes loading inside the
     * cold-start window. It is read only in preloadAppOpen, and null skips that automatic show.
     */
    var foreground: Activity? = null

    // Shared cooldown clock for interstitials and app-open ads (same frequency budget).
    private var lastInterstitialAt: Long = 0

    // TV interstitial has its own independent cooldown clock so it doesn't
    // interfere with the phone interstitial frequency.
    private var lastTvInterstitialAt: Long = 0
    /**
     * Actions queued by banner, tvBanner and native while the SDK is not started. start runs and
     * empties them once MobileAds.initialize calls back, and onAdFreeChanged discards them.
     */
    private val pending = mutableListOf<() -> Unit>()
    /**
     * Single rewarded slot, shared by the phone and TV paths in the same way as interstitial.
     */
    private var rewarded: RewardedAd? = null
    /**
     * Set only through compareAndSet in start, so MobileAds.initialize and the first preloads run
     * at most once per process. enabled and tvEnabled both return false until it is set.
     */
    private val started = AtomicBoolean(false)
    /**
     * True from the moment a full-screen ad is handed to show until its dismiss or show-failure
     * callback. maybeAppOpen refuses to show while it is set.
     */
    internal var showing = false

    // TV paid-user flag: when true and tvAdsForceOnPaid = false, ads are suppressed on TV.
    @Volatile private var tvAdFree = false

    /**
     * Each of the five unit-id helpers reads its id from remote config and returns a fixed
     * fallback string when the configured value is blank, meaning empty or whitespace only.
     */
    private fun appOpenUnitId(context: Context): String {
        val id = RemoteConfigManager.admobAppOpenUnitId(context)
        return if (id.isBlank()) "YOUR_ADMOB_APP_OPEN_UNIT_ID" else id
    }

    private fun bannerUnitId(context: Context): String {
        val id = RemoteConfigManager.admobBannerUnitId(context)
        return if (id.isBlank()) "YOUR_ADMOB_BANNER_UNIT_ID" else id
    }

    private fun interstitialUnitId(context: Context): String {
        val id = RemoteConfigManager.admobInterstitialUnitId(context)
        return if (id.isBlank()) "YOUR_ADMOB_INTERSTITIAL_UNIT_ID" else id
    }

    private fun nativeUnitId(context: Context): String {
        val id = RemoteConfigManager.admobNativeUnitId(context)
        return if (id.isBlank()) "YOUR_ADMOB_NATIVE_UNIT_ID" else id
    }

    private fun rewardedUnitId(context: Context): String {
        val id = RemoteConfigManager.admobRewardedUnitId(context)
        return if (id.isBlank()) "YOUR_ADMOB_REWARDED_UNIT_ID" else id
    }

    /**
     * Phone gate: the SDK must have started, billing must not report ad-free, and remote config
     * must enable phone ads. The full-screen load callbacks call it again because the answer can
     * change while a load is in flight.
     */
    internal fun enabled(context: Context): Boolean =
        started.get() && !Billing.isAdFree(context) && RemoteConfigManager.phoneAdsEnabled(context)

    /**
     * Phone entry point. Example of the cold-start window: init at elapsedRealtime 10 000 sets the
     * deadline to 15 000. An app-open ad loaded at 13 200 is then shown from the load callback,
     * while one loaded at 16 000 stays cached for the next maybeAppOpen call.
     */
    fun init(activity: Activity, isColdStart: Boolean = false) {
        // On cold start, an app-open ad that finishes loading within 5 s is shown right away.
        if (isColdStart) coldStartUntil = SystemClock.elapsedRealtime() + 5_000L

        // runCatching swallows any exception from the consent calls. That leaves the SDK
        // unstarted, so later banner and native requests stay queued in pending.
        runCatching {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // The same AdsStepCallback type is passed as both the success listener and the failure
        // listener.
        consentInformation.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                AdsStepCallback(activity, consentInformation, this),
                AdsStepCallback(activity, consentInformation, this)
        )
        // Called directly as well as through the listeners, so ads can start without waiting for
        // the update when canRequestAds is already true. The started flag stops a later call from
        // initializing a second time.
        start(activity, consentInformation, false)
    }
    }

    /**
     * TV entry point with the same consent flow as init. Both listeners call start with isTv true,
     * so the TV preloaders run instead of the phone ones, and no cold-start window is armed.
     */
    fun initTv(activity: Activity) {
        runCatching {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                { start(activity, consentInformation, true) },
                { start(activity, consentInformation, true) }
        )
        start(activity, consentInformation, true)
    }
    }

    // ── Consent and reward listeners (AdsStepCallback, AdsResultCallback, AdsResultLogger,
    // AdsCallbackRouter) call these ──────────────────────────────────────────

    @JvmStatic
    fun showConsentForm(activity: Activity, info: ConsentInformation, ads: Ads) {
        // Loads the UMP consent form and shows it only if the consent status requires one;
        // AdsResultCallback receives the outcome.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, AdsResultCallback(ads, activity, info))
    }

    /**
     * Behaves exactly like showConsentForm under a second name.
     */
    @JvmStatic
    fun loadConsentForm(activity: Activity, info: ConsentInformation, ads: Ads) = showConsentForm(activity, info, ads)

    /**
     * These three handlers ignore the error and the ads argument and retry start on the phone
     * path. start returns early while canRequestAds is false, so a declined or failed form leaves
     * ads unstarted.
     */
    @JvmStatic
    fun handleConsentResult(ads: Ads, activity: Activity, info: ConsentInformation, error: FormError?) =
        start(activity, info, false)

    @JvmStatic
    fun handleFormError(ads: Ads, activity: Activity, info: ConsentInformation, error: FormError?) =
        start(activity, info, false)

    @JvmStatic
    fun handleInfoError(ads: Ads, activity: Activity, info: ConsentInformation, error: FormError?) =
        start(activity, info, false)

    /**
     * Does nothing with the form error.
     */
    @JvmStatic
    fun logConsentResult(error: FormError?) {}

    /** The phone (kind 0) and TV (kind 1) rewarded ads both hand the reward on. */
    @JvmStatic
    fun grantPhoneReward(callback: () -> Unit, reward: RewardItem) = callback()

    /**
     * Like grantPhoneReward, it ignores the RewardItem, so the reward type and amount never reach
     * the callback.
     */
    @JvmStatic
    fun grantTvReward(callback: () -> Unit, reward: RewardItem) = callback()

    /**
     * Reports the current consent state to FirebaseKit on every call, then continues only if ads
     * may be requested and this is the first successful start. The SDK callback preloads the
     * full-screen ads for the chosen platform and then runs pending.
     */
    private fun start(activity: Activity, consentInformation: ConsentInformation, isTv: Boolean) {
        FirebaseKit.updateConsent(activity, consentInformation.canRequestAds())
        if (!consentInformation.canRequestAds() || !started.compareAndSet(false, true)) return
        val appCtx = activity.applicationContext
        runCatching {
                    MobileAds.initialize(appCtx) {
                        if (isTv) {
                            preloadTvInterstitial(appCtx)
                            preloadTvRewarded(appCtx)
                        } else {
                            preloadInterstitial(appCtx)
                            preloadRewarded(appCtx)
                            preloadAppOpen(appCtx)
                        }
                        // Takes a copy and clears the list before running the actions, so anything
                        // added while they run does not change the list being iterated.
                        pending.toList().also { pending.clear() }.forEach { it() }
                    }
                }
    }

    /**
     * The checks run again when a queued call is replayed after startup, so a billing or config
     * change made meanwhile still hides the container. Billing and the remote-config flag are
     * checked before the started check, so the container is hidden at once instead of being
     * queued.
     */
    fun banner(activity: Activity, container: ViewGroup) {
        if (!RemoteConfigManager.phoneAdsEnabled(activity)) {
            container.visibility = View.GONE
            return
        }
        if (Billing.isAdFree(activity)) {
            container.visibility = View.GONE
            return
        }
        // The queued closure holds the activity and container until start runs it. The isDestroyed
        // check skips screens that closed in the meantime.
        if (!started.get()) {
            pending.add {
                if (!activity.isDestroyed) {
                    banner(activity, container)
                }
            }
            return
        }
        // Once started, enabled repeats the billing and config checks and adds the started state.
        if (!enabled(activity)) {
            container.visibility = View.GONE
            return
        }
        loadBannerInto(activity, container, "phone_banner")
    }

    /**
     * TV banner path. It is gated by the TV banner flag and the tvAdFree flag instead of billing,
     * and rechecked through tvEnabled once started. When tvAdsForceOnPaid is true, ads stay on
     * even for paid TV users.
     */
    fun tvBanner(activity: Activity, container: ViewGroup) {
        if (!RemoteConfigManager.tvAdmobBannerEnabled(activity)) {
            container.visibility = View.GONE
            return
        }
        // TV paid-user gate
        if (tvAdFree && !RemoteConfigManager.tvAdsForceOnPaid(activity)) {
            container.visibility = View.GONE
            return
        }
        if (!started.get()) {
            pending.add {
                if (!activity.isDestroyed) {
                    tvBanner(activity, container)
                }
            }
            return
        }
        // tvEnabled adds the started and TV-ads checks. The banner flag is checked again because
        // it may have changed while the call was queued.
        if (!tvEnabled(activity) || !RemoteConfigManager.tvAdmobBannerEnabled(activity)) {
            container.visibility = View.GONE
            return
        }
        loadBannerInto(activity, container, "tv_banner")
    }

    /** Full TV gate: started + tvAdFree check + remote config flag. */
    private fun tvEnabled(context: Context): Boolean {
        if (!started.get()) return false
        if (!RemoteConfigManager.tvAdsEnabled(context)) return false
        // With tvAdFree true, ads are off unless remote config forces them on for paid users; with
        // tvAdFree false, this check never blocks.
        if (tvAdFree && !RemoteConfigManager.tvAdsForceOnPaid(context)) return false
        return true
    }

    /**
     * Builds an adaptive banner and puts it in the container. Only the phone placement is checked
     * against enabled and tracked in activeContainers, so onAdFreeChanged does not clear TV
     * banners. Both placements use the same banner unit id.
     */
    private fun loadBannerInto(activity: Activity, container: ViewGroup, placement: String) {
        val isTv = (placement == "tv_banner")
        if (!isTv && !enabled(activity)) {
            container.visibility = View.GONE
            return
        }
        if (!isTv) activeContainers.add(container)
        runCatching {
                    // The anchored adaptive size takes the width in dp. For example, a 1080 px
                    // wide screen at density 2.75 gives 1080 / 2.75 = 392 dp after truncation, and
                    // the SDK picks the height for the current orientation.
                    val dm = activity.resources.displayMetrics
                    val view = AdView(activity)
                    view.setAdUnitId(bannerUnitId(activity))
                    view.setAdSize(
                            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                    activity,
                                    (dm.widthPixels / dm.density).toInt()
                            )
                    )
                    view.adListener =
                            object : AdListener() {
                                override fun onAdLoaded() {
                                    // Guard: only suppress if this is a phone placement and ads are now disabled.
                                    if (!isTv && !enabled(activity)) {
                                        view.destroy()
                                        container.removeAllViews()
                                        container.visibility = View.GONE
                                        return
                                    }
                                    FirebaseKit.logEvent(
                                            activity,
                                            "ad_shown",
                                            "placement" to placement
                                    )
                                }
                                override fun onAdFailedToLoad(error: LoadAdError) {
                                    // A failed load only hides the container; the AdView stays
                                    // attached until the container is cleared or refilled.
                                    container.visibility = View.GONE
                                }
                            }
                    // The banner is destroyed once it leaves the window: replaced by the next one
                    // or its screen closed.
                    view.addOnAttachStateChangeListener(
                            object : View.OnAttachStateChangeListener {
                                override fun onViewAttachedToWindow(v: View) {}

                                override fun onViewDetachedFromWindow(v: View) {
                                    view.destroy()
                                }
                            }
                    )
                    // Removing the previous child detaches it, which fires that child's own detach
                    // listener and destroys it.
                    container.removeAllViews()
                    container.addView(view)
                    container.visibility = View.VISIBLE
                    // The load starts only after the view is attached and the container is
                    // visible.
                    view.loadAd(AdRequest.Builder().build())
                }
                .onFailure {
                    // Any exception thrown while building or attaching the view hides the
                    // container.
                    container.visibility = View.GONE
                }
    }

    /**
     * Native ad path for phones, following the same gate-then-queue order as banner plus the
     * phoneNativeEnabled flag. The ad arrives in the forNativeAd callback, is inflated into the
     * ad_native_card layout, bound, and swapped into the container.
     */
    fun native(activity: Activity, container: ViewGroup) {
        if (!RemoteConfigManager.phoneNativeEnabled(activity)) {
            container.visibility = View.GONE
            return
        }
        if (Billing.isAdFree(activity)) {
            container.visibility = View.GONE
            return
        }
        if (!started.get()) {
            pending.add {
                if (!activity.isDestroyed) {
                    native(activity, container)
                }
            }
            return
        }
        val unitId = nativeUnitId(activity)
        if (!enabled(activity) || !RemoteConfigManager.phoneNativeEnabled(activity) || unitId.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        // The container is tracked before the load, so onAdFreeChanged can clear it even if the ad
        // arrives later.
        activeContainers.add(container)
        runCatching {
                    val loader =
                            AdLoader.Builder(activity, unitId)
                                    .forNativeAd { ad ->
                                        if (activity.isDestroyed || !enabled(activity)) {
                                            ad.destroy()
                                            container.visibility = View.GONE
                                            return@forNativeAd
                                        }
                                        val adView =
                                                LayoutInflater.from(activity)
                                                        .inflate(R.layout.ad_native_card, container, false)
                                                        as NativeAdView
                                        bindNative(adView, ad)
                                        // Replacing the previous child detaches it, which fires
                                        // its listener and destroys the earlier native ad.
                                        container.removeAllViews()
                                        container.addView(adView)
                                        container.visibility = View.VISIBLE
                                        FirebaseKit.logEvent(
                                                activity,
                                                "ad_shown",
                                                "placement" to "phone_native"
                                        )
                                        // Release the native ad once its view leaves the window:
                                        // replaced by the next ad or its screen closed.
                                        adView.addOnAttachStateChangeListener(
                                                object : View.OnAttachStateChangeListener {
                                                    override fun onViewAttachedToWindow(v: View) {}

                                                    override fun onViewDetachedFromWindow(v: View) {
                                                        ad.destroy()
                                                    }
                                                }
                                        )
                                    }
                                    .withAdListener(
                                            object : AdListener() {
                                                override fun onAdFailedToLoad(error: LoadAdError) {
                                                    // Only hides the container; an earlier native view
                                                    // already in it stays attached.
                                                    container.visibility = View.GONE
                                                }
                                            }
                                    )
                                    .build()
                    loader.loadAd(AdRequest.Builder().build())
                }
                .onFailure {
                    container.visibility = View.GONE
                }
    }

    /**
     * Fills the card's asset views from the ad and hides the body, icon and call-to-action views
     * when the ad lacks them; the headline view is never hidden. The asset views are assigned to
     * the NativeAdView before setNativeAd, so they are already in place when the ad is registered.
     */
    private fun bindNative(view: NativeAdView, ad: NativeAd) {
        val headline = view.findViewById<TextView>(R.id.adHeadline)
        headline.text = ad.headline
        val body = view.findViewById<TextView>(R.id.adBody)
        body.text = ad.body
        body.visibility = if (ad.body.isNullOrBlank()) View.GONE else View.VISIBLE
        val icon = view.findViewById<ImageView>(R.id.adIcon)
        icon.setImageDrawable(ad.icon?.drawable)
        icon.visibility = if (ad.icon == null) View.GONE else View.VISIBLE
        val cta = view.findViewById<Button>(R.id.adCta)
        cta.text = ad.callToAction
        cta.visibility = if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE
        view.headlineView = headline
        view.bodyView = body
        view.iconView = icon
        view.callToActionView = cta
        view.mediaView = view.findViewById<MediaView>(R.id.adMedia)
        view.setNativeAd(ad)
    }

    /**
     * Shows the cached phone interstitial when allowed; otherwise it preloads one and calls then
     * at once. Example with a 60 000 ms gap: a last show at 100 000 and now at 130 000 gives 30
     * 000 < 60 000, so it is skipped, while at 170 000 the gap of 70 000 passes. A
     * lastInterstitialAt of 0 means none has been shown, so the gap never blocks the first one.
     */
    fun maybeInterstitial(activity: Activity, then: () -> Unit = {}) {
        val ad = interstitial
        val now = SystemClock.elapsedRealtime()

        val interGapMs = RemoteConfigManager.phoneInterstitialGapMs(activity)
        if (!enabled(activity) || !RemoteConfigManager.phoneInterstitialEnabled(activity) || ad == null ||
            (lastInterstitialAt != 0L && now - lastInterstitialAt < interGapMs)
        ) {
            preloadInterstitial(activity.applicationContext)
            then()
            return
        }
        // The slot is emptied and the clock set before show, so a second call cannot reuse this
        // ad. The same timestamp also delays maybeAppOpen.
        interstitial = null
        lastInterstitialAt = now
        showing = true
        ad.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        FirebaseKit.logEvent(
                                activity,
                                "ad_shown",
                                "placement" to "phone_interstitial"
                        )
                    }

                    // then runs only after dismissal or a show failure, so callers continue once
                    // the ad has left the screen. Only dismissal preloads a replacement.
                    override fun onAdDismissedFullScreenContent() {
                        showing = false
                        preloadInterstitial(activity.applicationContext)
                        then()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        showing = false
                        then()
                    }
                }
        ad.show(activity)
    }

    /**
     * TV variant. It uses tvEnabled, the TV interstitial flag and its own clock and gap, but takes
     * from the same interstitial slot as the phone path. Unlike maybeInterstitial, then has no
     * default.
     */
    fun maybeTvInterstitial(activity: Activity, then: () -> Unit) {
        val ad  = interstitial
        val now = SystemClock.elapsedRealtime()
        val tvGapMs = RemoteConfigManager.tvInterstitialGapMs(activity)

        if (!tvEnabled(activity) ||
            !RemoteConfigManager.tvAdmobInterstitialEnabled(activity) ||
            ad == null ||
            (lastTvInterstitialAt != 0L && now - lastTvInterstitialAt < tvGapMs)
        ) {
            preloadTvInterstitial(activity.applicationContext)
            then()
            return
        }

        // Same order as the phone path: empty the slot, stamp the TV clock, mark showing, then
        // show.
        interstitial         = null
        lastTvInterstitialAt = now
        showing              = true

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                FirebaseKit.logEvent(activity, "ad_shown",
                    "placement" to "tv_interstitial")
            }
            override fun onAdDismissedFullScreenContent() {
                showing = false
                preloadTvInterstitial(activity.applicationContext)
                then()
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showing = false
                then()
            }
        }
        ad.show(activity)
    }

    /**
     * Reports only whether a rewarded ad is cached; it does not check enabled.
     */
    fun rewardedReady(): Boolean = rewarded != null

    /**
     * Returns false and starts a preload when nothing is cached, and true once show has been
     * called. onReward is reached only through AdsCallbackRouter with kind 0; the dismiss and
     * failure callbacks here never call it.
     */
    fun showRewarded(activity: Activity, onReward: () -> Unit): Boolean {
        val ad = rewarded ?: run {
            preloadRewarded(activity.applicationContext)
            return false
        }
        rewarded = null
        showing = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                FirebaseKit.logEvent(
                        activity,
                        "ad_shown",
                        "placement" to "phone_rewarded"
                )
            }

            override fun onAdDismissedFullScreenContent() {
                showing = false
                preloadRewarded(activity.applicationContext)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showing = false
            }
        }
        ad.show(activity, AdsCallbackRouter(onReward, 0))
        return true
    }

    // ── TV rewarded ads ───────────────────────────────────────────────────────

    fun isTvRewardedReady(context: Context? = null): Boolean =
        rewarded != null &&
            (context == null || (tvEnabled(context) && RemoteConfigManager.tvRewardedEnabled(context)))

    /**
     * Checks the TV gates before the slot, so when TV ads are off it returns false without
     * starting a preload. Otherwise it works like showRewarded with kind 1.
     */
    fun showTvRewarded(activity: Activity, onReward: () -> Unit): Boolean {
        if (!tvEnabled(activity) || !RemoteConfigManager.tvRewardedEnabled(activity)) return false
        val ad = rewarded ?: run {
            preloadTvRewarded(activity.applicationContext)
            return false
        }
        rewarded = null
        showing  = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                FirebaseKit.logEvent(activity, "ad_shown",
                    "placement" to "tv_rewarded")
            }
            override fun onAdDismissedFullScreenContent() {
                showing = false
                preloadTvRewarded(activity.applicationContext)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showing = false
            }
        }
        ad.show(activity, AdsCallbackRouter(onReward, 1))
        return true
    }

    /**
     * The volatile write makes the new flag visible to other threads. Turning ad-free on empties
     * both shared full-screen slots, which the phone path also uses; the app-open slot and any
     * banner views are left as they are.
     */
    fun setTvAdFree(value: Boolean) {
        tvAdFree = value
        if (value) {
            // Release held ad objects immediately.
            interstitial = null
            rewarded = null
        }
    }

    /**
     * Drops all three cached full-screen ads at once and disarms the cold-start window. It then
     * tears down the tracked banner and native views on the main thread.
     */
    fun onAdFreeChanged(context: Context) {
        interstitial  = null
        rewarded      = null
        appOpen       = null
        coldStartUntil = 0L  // disarm the cold-start auto-show of app-open ads

        // Touches views, so run on the main thread.
        Handler(Looper.getMainLooper()).post {
            pending.clear()

            // Remove and destroy all live banner / native views from the screen.
            val containers = synchronized(activeContainers) { activeContainers.toList() }
            containers.forEach { container ->
                runCatching {
                    for (i in 0 until container.childCount) {
                        val child = container.getChildAt(i)
                        // Banners and native views are destroyed before removal so their ads are
                        // released; other child types are only removed.
                        when (child) {
                            is AdView       -> child.destroy()
                            is NativeAdView -> child.destroy()
                        }
                    }
                    container.removeAllViews()
                    container.visibility = View.GONE
                }
            }
            // After clearing, a later banner or native call must add its container again.
            activeContainers.clear()
        }
    }

    /**
     * Shows the cached app-open ad if it is fresh, no full-screen ad is up, and the gap shared
     * with interstitials has passed; otherwise it preloads. Every call disarms the cold-start
     * window, so each arming triggers at most one automatic show from the load callback.
     */
    fun maybeAppOpen(activity: Activity) {
        val ad = appOpen
        val now = SystemClock.elapsedRealtime()
        coldStartUntil = 0L

        // Discard cached ads older than 4 hours.
        if (ad != null && now - appOpenLoadedAt > 4 * 60 * 60 * 1000L) {
            appOpen = null
        }

        val interGapMs = RemoteConfigManager.phoneInterstitialGapMs(activity)
        if (!enabled(activity) || !RemoteConfigManager.phoneAppOpenEnabled(activity) ||
            appOpen == null || showing ||
            (lastInterstitialAt != 0L && now - lastInterstitialAt < interGapMs)
        ) {
            preloadAppOpen(activity.applicationContext)
            return
        }
        appOpen = null
        // Showing an app-open ad also restarts the interstitial clock, so the next phone
        // interstitial waits a full gap.
        lastInterstitialAt = now
        showing = true
        val appCtx = activity.applicationContext
        // Reaching this line means appOpen was still non-null after the staleness check, and it
        // holds the same object that was read into ad.
        ad!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        FirebaseKit.logEvent(
                                activity,
                                "ad_shown",
                                "placement" to "phone_app_open"
                        )
                    }

                    override fun onAdDismissedFullScreenContent() {
                        showing = false
                        preloadAppOpen(appCtx)
                    }

                    // Unlike the interstitial paths, a show failure here also preloads a
                    // replacement.
                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        showing = false
                        preloadAppOpen(appCtx)
                    }
                }
        ad.show(activity)
    }

    /**
     * Any exception while reading the consent state yields false.
     */
    fun privacyOptionsRequired(context: Context): Boolean = runCatching {
        UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }.getOrElse {
        false
    }

    fun showPrivacyOptions(activity: Activity) {
        // Exceptions from opening the form are swallowed; AdsResultLogger receives the form
        // result.
        runCatching { UserMessagingPlatform.showPrivacyOptionsForm(activity, AdsResultLogger()) }
    }

    /**
     * Loads into the interstitial slot only when phone ads are enabled, the interstitial flag is
     * on and the slot is empty. onAdLoaded keeps the ad only if enabled still holds when it
     * arrives.
     */
    internal fun preloadInterstitial(ctx: Context) {
        if (!enabled(ctx)) {
            return
        }
        if (!RemoteConfigManager.phoneInterstitialEnabled(ctx)) {
            return
        }
        if (interstitial != null) {
            return
        }
        runCatching {
            InterstitialAd.load(
                    ctx,
                    interstitialUnitId(ctx),
                    AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            interstitial = if (enabled(ctx)) ad else null
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            interstitial = null
                        }
                    }
            )
        }
    }

    /**
     * Same guard-and-recheck pattern as preloadInterstitial, but with no separate remote-config
     * flag.
     */
    internal fun preloadRewarded(ctx: Context) {
        if (!enabled(ctx)) {
            return
        }
        if (rewarded != null) {
            return
        }
        runCatching {
            RewardedAd.load(
                    ctx,
                    rewardedUnitId(ctx),
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            rewarded = if (enabled(ctx)) ad else null
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            rewarded = null
                        }
                    }
            )
        }
    }

    // ── TV-specific preloaders ────────────────────────────────────────────────

    internal fun preloadTvInterstitial(ctx: Context) {
        if (!tvEnabled(ctx))                                  return
        if (!RemoteConfigManager.tvAdmobInterstitialEnabled(ctx)) return
        if (interstitial != null)                             return
        runCatching {
            InterstitialAd.load(ctx, interstitialUnitId(ctx), AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    // Unlike the phone preloaders, the TV load callbacks store the ad without
                    // rechecking tvEnabled. The TV show methods apply the gate before using it.
                    override fun onAdLoaded(ad: InterstitialAd) { interstitial = ad }
                    override fun onAdFailedToLoad(error: LoadAdError) { interstitial = null }
                })
        }
    }

    internal fun preloadTvRewarded(ctx: Context) {
        if (!tvEnabled(ctx))                              return
        if (!RemoteConfigManager.tvRewardedEnabled(ctx))  return
        if (rewarded != null)                             return
        runCatching {
            RewardedAd.load(ctx, rewardedUnitId(ctx), AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) { rewarded = ad }
                    override fun onAdFailedToLoad(error: LoadAdError) { rewarded = null }
                })
        }
    }

    /**
     * Phone app-open preloader with the same guards. When an ad loads, it also stamps
     * appOpenLoadedAt for the staleness check and, inside the cold-start window, shows the ad on
     * the foreground activity at once.
     */
    internal fun preloadAppOpen(ctx: Context) {
        if (!enabled(ctx)) {
            return
        }
        if (!RemoteConfigManager.phoneAppOpenEnabled(ctx)) {
            return
        }
        if (appOpen != null) {
            return
        }
        runCatching {
            AppOpenAd.load(
                    ctx,
                    appOpenUnitId(ctx),
                    AdRequest.Builder().build(),
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            if (!enabled(ctx)) {
                                appOpen = null
                                return
                            }
                            appOpen = ad
                            // Record load time so maybeAppOpen can discard stale ads.
                            appOpenLoadedAt = SystemClock.elapsedRealtime()
                            // The load time is compared with the cold-start deadline. With
                            // coldStartUntil at 0 (disarmed), no elapsedRealtime value is smaller,
                            // so nothing shows automatically.
                            if (appOpenLoadedAt < coldStartUntil) {
                                foreground?.let { maybeAppOpen(it) }
                            }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            appOpen = null
                        }
                    }
            )
        }
    }
}
