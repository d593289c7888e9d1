/*
 * Offers an update when the remote config announces a newer build. checkForUpdates compares the
 * announced version code with BuildConfig.VERSION_CODE and reads the download URL, then shows a
 * dialog whose confirm button opens that URL with ACTION_VIEW.
 */
package com.brivetor.player.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.brivetor.player.BuildConfig
import com.brivetor.player.R
import com.brivetor.player.firebase.RemoteConfigManager

/** Offers the newer APK that the remote config announces. */
object UpdateChecker {

    fun checkForUpdates(activity: Activity) {
        // An equal code counts as current: remote 12 against installed 12 returns with no dialog.
        if (RemoteConfigManager.latestApkVersionCode(activity) <= BuildConfig.VERSION_CODE) return
        val url = RemoteConfigManager.latestApkUrl(activity)
        // A newer code with an empty URL offers nothing.
        if (url.isEmpty()) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(R.string.update_available_desc)
            .setPositiveButton(R.string.update_now) { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }
}
