/*
 * Receives Firebase Cloud Messaging pushes and registers this device's messaging token with the
 * backend. The companion functions run on one shared IO coroutine scope. They subscribe to
 * broadcast topics, cache the token in the "iptv_fcm" preferences, and post it either with the
 * account's access token or with the TV's device credentials. Incoming messages are routed by
 * their "type" data field: two types become in-app broadcasts, and every other type becomes a
 * system notification. Tapping that notification opens a web link or the app's main screen.
 * onNewToken feeds refreshed tokens back into syncToken.
 */
package com.brivetor.player.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brivetor.player.R
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.ApiService
import com.brivetor.player.ui.phone.PhoneMainActivity
import com.brivetor.player.ui.tv.TvWebActivity
import com.brivetor.player.utils.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.TimeUnit

class RadaMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * SupervisorJob stops one failed launch from cancelling the others, and Dispatchers.IO
         * hosts the blocking Tasks.await calls. Because it lives in the companion, the scope
         * outlives any single service instance.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private const val CHANNEL_ID = "radatv_announcements"

        // Action broadcast
        const val ACTION_TV_COMMAND    = "com.radatv.ACTION_TV_COMMAND"
        const val ACTION_SYNC_PLAYLISTS = "com.radatv.ACTION_SYNC_PLAYLISTS"

        /**
         * Both sync functions and onNewToken share the cached token under the "fcm_token" key
         * here.
         */
        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences("iptv_fcm", Context.MODE_PRIVATE)

        /**
         * Subscribe FCM e invia il token al backend per ruolo phone (con access_token).
         */
        fun syncToken(context: Context) {
            val appContext = context.applicationContext
            // runCatching swallows every failure inside, including the TimeoutException that
            // Tasks.await throws after 8 seconds. When that happens, the cache and the backend are
            // left untouched.
            scope.launch {
                runCatching {
                    val isTv = DeviceUtils.isTv(appContext)
                    val fm = FirebaseMessaging.getInstance()
                    // Topic generici
                    fm.subscribeToTopic("all")
                    // Every device joins "all" plus exactly one platform topic chosen by device
                    // type.
                    fm.subscribeToTopic(if (isTv) "android_tv" else "android_phone")

                    // Recupera token e lo salva nelle SharedPreferences
                    val token = Tasks.await(fm.token, 8, TimeUnit.SECONDS)

                    if (token != null) {
                        prefs(appContext).edit().putString("fcm_token", token).apply()
                        val accessToken = AccountSync.getAccessToken(appContext)
                        // Registration needs a signed-in account. Without an access token, the
                        // fetched token is cached but never sent.
                        if (accessToken != null) {
                            val duid = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                            ApiService().registerFcmToken(
                                fcmToken       = token,
                                platform       = if (isTv) "tv" else "phone",
                                lang           = Locale.getDefault().language,
                                accessToken    = accessToken,
                                androidId      = duid,
                            )
                        }
                    }
                }
            }
        }

        /**
         * Registra il token FCM al backend per ruolo TV (senza access_token).
         */
        fun syncTvToken(context: Context, mac: String, duid: String, deviceToken: String) {
            // Returns before any work when deviceToken is shorter than 20 characters or mac is
            // blank, so such calls neither subscribe nor register.
            if (deviceToken.length < 20 || mac.isBlank()) return
            val appContext = context.applicationContext
            scope.launch {
                runCatching {
                    val fm = FirebaseMessaging.getInstance()
                    fm.subscribeToTopic("all")
                    fm.subscribeToTopic("android_tv")

                    // Recupera token (da cache SharedPreferences se disponibile)
                    val token = prefs(appContext).getString("fcm_token", null)
                        ?: Tasks.await(fm.token, 8, TimeUnit.SECONDS)

                    if (token != null) {
                        // A cached token skips the network fetch and is simply written again. A
                        // freshly fetched one is cached for later calls.
                        prefs(appContext).edit().putString("fcm_token", token).apply()
                        // No access token is needed here; the TV is identified by deviceToken, mac
                        // and duid instead.
                        ApiService().registerFcmToken(
                            fcmToken    = token,
                            platform    = "tv",
                            lang        = Locale.getDefault().language,
                            deviceToken = deviceToken,
                            mac         = mac,
                            duid        = duid,
                        )
                    }
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing type becomes an empty string, which matches neither branch and falls through
        // to the notification path.
        val type = data["type"] ?: ""

        when (type) {
            // Comando remoto al TV
            "tv_command" -> {
                // setPackage limits delivery to receivers inside this app, and no notification is
                // shown for commands.
                sendBroadcast(Intent(ACTION_TV_COMMAND).setPackage(packageName))
                return
            }
            // Richiesta re-sync playlist
            "sync_playlists" -> {
                // The broadcast below is sent at once, before these syncs finish. Each sync has
                // its own runCatching, so the library sync still runs if the first one fails.
                scope.launch {
                    runCatching { AccountSync.sync(applicationContext) }
                    runCatching { AccountSync.syncLibrary(applicationContext) }
                }
                sendBroadcast(Intent(ACTION_SYNC_PLAYLISTS).setPackage(packageName))
                return
            }
        }

        // Messaggi notifica (type = "notification" o altro)
        val title = (message.notification?.title ?: data["title"]) ?: return
        // Title and body prefer the notification payload and fall back to data fields. If either
        // is absent from both, nothing is shown.
        val body  = (message.notification?.body  ?: data["body"])  ?: return
        // A missing url becomes empty, which later selects the intent that opens the app.
        val url   = (data["url"] ?: "").trim()

        showNotification(title, body, url)
    }

    override fun onNewToken(token: String) {
        // The token is cached first. syncToken then fetches the current token itself and stores it
        // again before registering.
        prefs(applicationContext).edit().putString("fcm_token", token).apply()
        syncToken(applicationContext)
    }

    // ── Mostra notifica ──────────────────────────────────────────────────────

    private fun showNotification(title: String, body: String, url: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Crea canale su Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists keeps that channel, so this can run for
            // every notification.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Announcements", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        // Intent di destinazione:
        // - URL http(s) → apri nel browser (ACTION_VIEW)
        // - Altrimenti  → apre l'app (TV → TvWebActivity, telefono → PhoneMainActivity)
        val intent = when {
            url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true) ->
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            DeviceUtils.isTv(applicationContext) ->
                Intent(this, TvWebActivity::class.java)
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            else ->
                Intent(this, PhoneMainActivity::class.java)
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
        }

        // The request code comes from the current millis truncated to an Int, so it differs
        // between notifications. This keeps FLAG_UPDATE_CURRENT from overwriting an earlier
        // notification's target.
        val pi = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        // Masking with 0x7FFF keeps the ID within 0..32767. For example, 1234567 ms gives 1234567
        // - 37*32768 = 22151.
        nm.notify((System.currentTimeMillis() and 0x7FFF).toInt(), notification)
    }
}
