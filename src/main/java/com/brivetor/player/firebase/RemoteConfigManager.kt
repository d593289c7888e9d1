/*
 * Keeps one snapshot of ad and playback settings per process. Readers use current() or the
 * per-setting accessors, which clamp numeric values and AND each phone or TV ad switch with its
 * master switch. The snapshot lives in the volatile memory field and is persisted as Gson JSON in
 * private SharedPreferences, so a cold start rebuilds it from storage or from AppRemoteConfigData
 * defaults. refreshAsync fetches a server JSON snapshot and then the remotely sourced Firebase
 * Remote Config values on an IO coroutine, merges them through applyFirebaseOverrides, saves the
 * result and calls the optional callback. Network and Firebase failures fall back to the previous
 * snapshot.
 */
package com.brivetor.player.firebase

import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * حالة الإعلانات والإعدادات من السيرفر + Firebase.
 * قيم Firebase تُطبَّق فوق إعدادات السيرفر ما لم يطلب السيرفر overrideFirebase.
 */
object RemoteConfigManager {

    /**
     * Read from the system property on every access, so a property set at runtime takes effect on
     * the next fetch; the fixed endpoint is used only when the property is absent.
     */
    private val CONFIG_URL: String get() = System.getProperty("rada.config.url") ?: "https://config.example/app-config"
    private const val PREFS = "iptv_remote_config"
    /**
     * Single SharedPreferences key that holds the whole snapshot as one JSON string written by
     * save().
     */
    private const val KEY_JSON = "snapshot_json"

    private val gson = com.google.gson.Gson()
    /**
     * SupervisorJob means a failing refresh coroutine does not cancel the scope, so later
     * refreshAsync calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so a snapshot saved on an IO thread is seen at once by accessors on other threads;
     * null only until the first current() or save().
     */
    @Volatile
    private var memory: AppRemoteConfigData? = null

    /**
     * Created lazily on the first server fetch; the 6 s connect and read timeouts bound how long a
     * refresh can wait on the server.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    fun phoneAdsEnabled(context: Context): Boolean =
        current(context).phoneAdsEnabled

    fun phoneBannerEnabled(context: Context): Boolean {
        val data = current(context)
        // A sub-switch only counts while the master phone ad switch is on; false for either gives
        // false.
        return data.phoneAdsEnabled && data.phoneBannerEnabled
    }

    fun phoneInterstitialEnabled(context: Context): Boolean {
        val data = current(context)
        return data.phoneAdsEnabled && data.phoneInterstitialEnabled
    }

    /**
     * Stored in seconds, returned in ms after clamping to 30..7200 s, e.g. 10 gives 30 000 ms and
     * 240 gives 240 000 ms.
     */
    fun phoneInterstitialGapMs(context: Context): Long =
        current(context).phoneInterstitialGapSec.coerceIn(30L, 7200L) * 1000L

    fun phoneAppOpenEnabled(context: Context): Boolean {
        val data = current(context)
        return data.phoneAdsEnabled && data.phoneAppOpenEnabled
    }

    fun phoneNativeEnabled(context: Context): Boolean {
        val data = current(context)
        return data.phoneAdsEnabled && data.phoneNativeEnabled
    }

    fun phoneBrowseBannerEnabled(context: Context): Boolean {
        val data = current(context)
        return data.phoneAdsEnabled && data.phoneBrowseBannerEnabled
    }

    /** عدد ساعات هدية الإعلان بمكافأة، بين 1 و72. */
    fun rewardedGiftHours(context: Context): Long =
        current(context).rewardedGiftHours.coerceIn(1L, 72L)

    /**
     * Unit ids are trimmed so stray whitespace from the server or Firebase does not reach the ad
     * SDK; an empty id stays empty.
     */
    fun admobBannerUnitId(context: Context): String =
        current(context).admobBannerUnitId.trim()

    fun admobInterstitialUnitId(context: Context): String =
        current(context).admobInterstitialUnitId.trim()

    fun admobNativeUnitId(context: Context): String =
        current(context).admobNativeUnitId.trim()

    fun admobRewardedUnitId(context: Context): String =
        current(context).admobRewardedUnitId.trim()

    fun admobAppOpenUnitId(context: Context): String =
        current(context).admobAppOpenUnitId.trim()

    fun tvAdsEnabled(context: Context): Boolean =
        current(context).tvAdsEnabled

    /** إجبار تفعيل إعلانات TV حتى على الباقة المدفوعة. */
    fun tvAdsForceOnPaid(context: Context): Boolean =
        current(context).tvAdsForceOnPaid

    fun tvAdmobBannerEnabled(context: Context): Boolean {
        val data = current(context)
        return data.tvAdsEnabled && data.tvAdmobBannerEnabled
    }

    /**
     * Any value other than "top" in any letter case, including blank, counts as not top.
     */
    fun tvAdmobBannerTop(context: Context): Boolean =
        current(context).tvAdmobBannerPosition.equals("top", ignoreCase = true)

    fun tvAdmobInterstitialEnabled(context: Context): Boolean {
        val data = current(context)
        return data.tvAdsEnabled && data.tvAdmobInterstitialEnabled
    }

    fun tvRewardedEnabled(context: Context): Boolean {
        val data = current(context)
        return data.tvAdsEnabled && data.tvRewardedEnabled
    }

    /**
     * TV gap uses a wider range, 60..14400 s, e.g. 30 becomes 60 000 ms.
     */
    fun tvInterstitialGapMs(context: Context): Long =
        current(context).tvInterstitialGapSec.coerceIn(60L, 14400L) * 1000L

    /**
     * Comma-separated list of lowercase substrings matched against manufacturer, model, device and
     * hardware joined by spaces.
     */
    fun shouldForceVlcForDevice(context: Context): Boolean {
        val raw = current(context).forceVlcModels.trim()
        // An empty or blank list never forces VLC.
        if (raw.isEmpty()) return false
        val deviceSignature = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.DEVICE} ${Build.HARDWARE}"
            .lowercase(Locale.ROOT)
        // For " abc, ,XYZ" the tokens are "abc" and "xyz" (the empty one is dropped), and a device
        // matches if its signature contains either; this is a substring test, so "abc" also
        // matches "abcd".
        return raw.split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .any { deviceSignature.contains(it) }
    }

    fun latestApkUrl(context: Context): String =
        current(context).latestApkUrl.trim()

    fun latestApkVersionCode(context: Context): Int =
        current(context).latestApkVersionCode

    /**
     * Clamped to 3..60 s, in ms, whatever the stored value.
     */
    fun stallFallbackMs(context: Context): Long =
        current(context).stallFallbackMs.coerceIn(3_000L, 60_000L)

    /**
     * Returns the cached snapshot. On the first call it loads the snapshot from SharedPreferences.
     */
    fun current(context: Context): AppRemoteConfigData {
        // After the first load, storage is never read again in this process; only save() replaces
        // the cached value.
        memory?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_JSON, null)
        // Missing or blank JSON and any Gson parse failure both lead to defaults instead of an
        // exception; the stored JSON is left as is.
        val parsed = if (json.isNullOrBlank()) null
        else runCatching { gson.fromJson(json, AppRemoteConfigData::class.java) }.getOrNull()
        val data = parsed ?: AppRemoteConfigData()
        // Defaults are cached too, so a failed parse is not retried until the next save.
        memory = data
        return data
    }

    private fun save(context: Context, data: AppRemoteConfigData) {
        // Memory is updated before the write so readers see the new snapshot immediately; apply()
        // persists asynchronously.
        memory = data
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, gson.toJson(data))
            .apply()
    }

    /**
     * Returns immediately. The callback, if given, runs on a Dispatchers.IO thread after every
     * refresh, even when nothing changed, and callers that touch UI must switch threads
     * themselves.
     */
    fun refreshAsync(context: Context, onUpdated: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        current(appContext) // يحمّل من التخزين المحلي للذاكرة
        scope.launch {
            // Both fetches block and run one after the other, so the callback can take roughly the
            // sum of the HTTP and Firebase timeouts.
            val server = fetchServerConfig()
            val fromFirebase = fetchFirebaseConfigMap()
            val previous = current(appContext)
            // Firebase values applied over the previous snapshot, so a refresh that reaches only
            // Firebase keeps earlier server values.
            val previousWithFirebase = applyFirebaseOverrides(previous, fromFirebase)
            // Priority: a server snapshot with overrideFirebase and a positive updatedAt is used
            // as is; any other server snapshot replaces the previous one wholesale and gets
            // Firebase values on top; with no server reply, only Firebase values are layered on
            // the old snapshot.
            val next = when {
                server?.overrideFirebase == true && server.updatedAt > 0L -> server
                server != null -> applyFirebaseOverrides(server, fromFirebase)
                fromFirebase.isNotEmpty() -> previousWithFirebase
                else -> previous
            }
            // Saved in every branch, including the unchanged previous snapshot.
            save(appContext, next)
            onUpdated?.invoke()
        }
    }

    /**
     * Returns null on a non-2xx status, a missing body, or any exception from the network or JSON
     * parsing, because runCatching turns throws into null.
     */
    private fun fetchServerConfig(): AppRemoteConfigData? = runCatching {
        val request = Request.Builder()
            .url(CONFIG_URL)
            .header("Accept", "application/json")
            .build()
        // The Firebase Performance wrapper executes the call synchronously, and use closes the
        // response on every path, including the early returns.
        FirebasePerfOkHttpClient.execute(httpClient.newCall(request)).use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string() ?: return null
            gson.fromJson(body, AppRemoteConfigData::class.java)
        }
    }.getOrNull()

    /**
     * Blocking; every await has a timeout, and a timeout or Firebase error yields an empty map so
     * the merge leaves the base unchanged.
     */
    private fun fetchFirebaseConfigMap(): Map<String, Any> = runCatching {
        val config = FirebaseRemoteConfig.getInstance()
        // With a 3600 s minimum fetch interval, fetchAndActivate within an hour of the last fetch
        // reuses cached values instead of contacting the service.
        Tasks.await(
            config.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build()
            ),
            4,
            TimeUnit.SECONDS
        )
        // These in-app defaults never reach the merge, because the filter below keeps only
        // remotely sourced values; they matter only to other direct readers of
        // FirebaseRemoteConfig.
        Tasks.await(
            config.setDefaultsAsync(
                mapOf(
                    "phone_ads_enabled" to true,
                    "phone_banner_enabled" to true,
                    "phone_browse_banner_enabled" to false,
                    "phone_interstitial_enabled" to true,
                    "phone_interstitial_gap_sec" to 240L,
                    "phone_app_open_enabled" to true,
                    "phone_native_enabled" to true,
                    "rewarded_gift_hours" to 3L,
                    "tv_ads_enabled" to false,
                    "tv_ads_force_on_paid" to false,
                    "tv_admob_banner_enabled" to false,
                    "tv_admob_banner_position" to "bottom",
                    "tv_admob_interstitial_enabled" to false,
                    "tv_interstitial_gap_sec" to 900L,
                    "tv_rewarded_enabled" to false,
                    "stall_fallback_ms" to 10_000L,
                    "force_vlc_models" to "",
                    "latest_apk_version_code" to 32L,
                    "latest_apk_url" to "https://config.example/client/app-1.0.29.apk",
                )
            ),
            4,
            TimeUnit.SECONDS
        )
        Tasks.await(config.fetchAndActivate(), 6, TimeUnit.SECONDS)
        // all.keys covers default and fetched keys; values are kept as FirebaseRemoteConfigValue
        // so the typed helpers in applyFirebaseOverrides can convert them.
        config.all.keys.mapNotNull { key ->
            val value = config.getValue(key)
            if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) key to value else null
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun applyFirebaseOverrides(
        base: AppRemoteConfigData,
        fb: Map<String, Any>,
    ): AppRemoteConfigData {
        // Shortcut when Firebase returned nothing: the base object itself is returned, not a copy.
        if (fb.isEmpty()) return base

        // المفتاح بصيغة camelCase أولاً ثم snake_case؛ وعند فشل التحويل تبقى القيمة الأصلية
        fun bool(key: String, altKey: String, fallback: Boolean): Boolean {
            // A key present in neither spelling, or a value that is not a
            // FirebaseRemoteConfigValue, keeps the base field.
            val value = (fb[key] ?: fb[altKey]) as? FirebaseRemoteConfigValue ?: return fallback
            return runCatching { value.asBoolean() }.getOrDefault(fallback)
        }

        fun long(key: String, altKey: String, fallback: Long): Long {
            val value = (fb[key] ?: fb[altKey]) as? FirebaseRemoteConfigValue ?: return fallback
            return runCatching { value.asLong() }.getOrDefault(fallback)
        }

        fun string(key: String, altKey: String, fallback: String): String {
            val value = (fb[key] ?: fb[altKey]) as? FirebaseRemoteConfigValue ?: return fallback
            return runCatching { value.asString() }.getOrDefault(fallback)
        }

        // Each field is overridden independently. Numeric fields are clamped to the same ranges
        // the accessors use, e.g. a Firebase gap of 5 s is stored as 30. The version code is
        // narrowed from Long with toInt.
        return base.copy(
            phoneAdsEnabled = bool("phoneAdsEnabled", "phone_ads_enabled", base.phoneAdsEnabled),
            phoneBannerEnabled = bool("phoneBannerEnabled", "phone_banner_enabled", base.phoneBannerEnabled),
            phoneBrowseBannerEnabled =
                bool("phoneBrowseBannerEnabled", "phone_browse_banner_enabled", base.phoneBrowseBannerEnabled),
            phoneInterstitialEnabled =
                bool("phoneInterstitialEnabled", "phone_interstitial_enabled", base.phoneInterstitialEnabled),
            phoneInterstitialGapSec =
                long("phoneInterstitialGapSec", "phone_interstitial_gap_sec", base.phoneInterstitialGapSec)
                    .coerceIn(30L, 7200L),
            phoneAppOpenEnabled = bool("phoneAppOpenEnabled", "phone_app_open_enabled", base.phoneAppOpenEnabled),
            phoneNativeEnabled = bool("phoneNativeEnabled", "phone_native_enabled", base.phoneNativeEnabled),
            rewardedGiftHours =
                long("rewardedGiftHours", "rewarded_gift_hours", base.rewardedGiftHours).coerceIn(1L, 72L),
            admobBannerUnitId = string("admobBannerUnitId", "admob_banner_unit_id", base.admobBannerUnitId),
            admobInterstitialUnitId =
                string("admobInterstitialUnitId", "admob_interstitial_unit_id", base.admobInterstitialUnitId),
            admobRewardedUnitId =
                string("admobRewardedUnitId", "admob_rewarded_unit_id", base.admobRewardedUnitId),
            admobAppOpenUnitId =
                string("admobAppOpenUnitId", "admob_app_open_unit_id", base.admobAppOpenUnitId),
            admobNativeUnitId = string("admobNativeUnitId", "admob_native_unit_id", base.admobNativeUnitId),
            tvAdsEnabled = bool("tvAdsEnabled", "tv_ads_enabled", base.tvAdsEnabled),
            tvAdsForceOnPaid = bool("tvAdsForceOnPaid", "tv_ads_force_on_paid", base.tvAdsForceOnPaid),
            tvAdmobBannerEnabled =
                bool("tvAdmobBannerEnabled", "tv_admob_banner_enabled", base.tvAdmobBannerEnabled),
            tvAdmobBannerPosition =
                string("tvAdmobBannerPosition", "tv_admob_banner_position", base.tvAdmobBannerPosition),
            tvAdmobInterstitialEnabled =
                bool("tvAdmobInterstitialEnabled", "tv_admob_interstitial_enabled", base.tvAdmobInterstitialEnabled),
            tvInterstitialGapSec =
                long("tvInterstitialGapSec", "tv_interstitial_gap_sec", base.tvInterstitialGapSec)
                    .coerceIn(60L, 14400L),
            tvRewardedEnabled =
                bool("tvRewardedEnabled", "tv_rewarded_enabled", base.tvRewardedEnabled),
            forceVlcModels = string("forceVlcModels", "force_vlc_models", base.forceVlcModels),
            stallFallbackMs = long("stallFallbackMs", "stall_fallback_ms", base.stallFallbackMs)
                .coerceIn(3_000L, 60_000L),
            latestApkVersionCode =
                long("latestApkVersionCode", "latest_apk_version_code", base.latestApkVersionCode.toLong())
                    .toInt(),
            latestApkUrl = string("latestApkUrl", "latest_apk_url", base.latestApkUrl),
        )
    }
}
