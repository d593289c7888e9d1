package com.brivetor.player.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.brivetor.player.data.DeviceInfo

/**
 * The TV's identity for the backend. Android 10+ hides the real MAC, so a stable MAC-like id is
 * derived from ANDROID_ID; the duid is ANDROID_ID itself, as the phone path sends it.
 */
object DeviceInfoUtil {

    fun getDeviceInfo(context: Context): DeviceInfo {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val hex = androidId.padStart(12, '0').takeLast(12).uppercase()
        val mac = hex.chunked(2).joinToString(":")
        return DeviceInfo(mac = mac, duid = androidId, model = "${Build.MANUFACTURER} ${Build.MODEL}", osVersion = Build.VERSION.RELEASE ?: "")
    }
}
