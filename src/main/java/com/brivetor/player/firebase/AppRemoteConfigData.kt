package com.brivetor.player.firebase

/**
 * Data class holding all Firebase Remote Config values.
 */
data class AppRemoteConfigData(

    val updatedAt: Long = 0L,

    // ── Phone ads ─────────────────────────────────────────────────────────────
    val overrideFirebase              : Boolean = true,

    val phoneAdsEnabled               : Boolean = true,
    val phoneBannerEnabled            : Boolean = true,
    /** Phone — show AdMob banner on browse screens. */
    val phoneBrowseBannerEnabled      : Boolean = false,
    val phoneInterstitialEnabled      : Boolean = true,
    val phoneInterstitialGapSec       : Long    = 240L,
    val phoneAppOpenEnabled           : Boolean = true,
    val phoneNativeEnabled            : Boolean = true,
    val rewardedGiftHours             : Long    = 3L,     // ad-free hours granted per reward

    // ── AdMob unit IDs ────────────────────────────────────────────────────────
    val admobBannerUnitId             : String  = "",
    val admobInterstitialUnitId       : String  = "",
    val admobRewardedUnitId           : String  = "",
    val admobAppOpenUnitId            : String  = "",
    val admobNativeUnitId             : String  = "",

    // ── TV / Android TV ads ───────────────────────────────────────────────────
    val tvAdsEnabled                  : Boolean = false,
    val tvAdsForceOnPaid            : Boolean = false,    // TV — show ads even to paid users.

    val tvAdmobBannerEnabled          : Boolean = false,
    val tvAdmobBannerPosition         : String  = "bottom",
    val tvAdmobInterstitialEnabled    : Boolean = false,
    val tvInterstitialGapSec          : Long    = 900L,

    val tvRewardedEnabled             : Boolean = false,

    val tvDashBannerEnabled           : Boolean = false,
    val tvBrowseBannerEnabled         : Boolean = false,
    val tvPauseAdEnabled              : Boolean = false,
    val tvPauseAdDelaySec             : Long    = 3L,
    val tvScreensaverAdEnabled        : Boolean = false,

    val tvPrerollEnabled              : Boolean = false,
    val tvPrerollUrl                  : String  = "",
    val tvPrerollSkipSec              : Long    = 5L,
    val tvPrerollGapSec               : Long    = 1800L,

    // ── TV playback ───────────────────────────────────────────────────────────
    // Comma-separated device models that force VLC instead of ExoPlayer. Empty = no force.
    val forceVlcModels                : String  = "",
    // TV — ExoPlayer stall-fallback window in ms.
    val stallFallbackMs               : Long    = 10_000L,

    // Latest APK info for in-app update
    val latestApkVersionCode          : Int     = 32,
    val latestApkVersionName          : String  = "1.0.29",
    val latestApkUrl                  : String  = "https://downloads.example/client/app-1.0.29.apk",
)
