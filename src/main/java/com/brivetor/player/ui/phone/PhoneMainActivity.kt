package com.brivetor.player.ui.phone

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.brivetor.player.R
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.AutoUpdateManager
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.I18n
import com.brivetor.player.data.M3UParser
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ScreensaverController
import com.brivetor.player.data.SeriesFollow
import com.brivetor.player.data.UserLibrary
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.firebase.RemoteConfigManager
import com.brivetor.player.monetize.Ads
import com.brivetor.player.monetize.Billing
import com.brivetor.player.push.RadaMessagingService
import com.brivetor.player.ui.tv.TvWebActivity
import com.brivetor.player.utils.DeviceUtils
import com.brivetor.player.utils.UpdateChecker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PhoneMainActivity : AppCompatActivity() {

    companion object {
        /** Preferência (em iptv_prefs) que liga o aviso de conteúdo novo.
         *  Ligada por padrão. */
        const val PREF_NEW_CONTENT = "notif_new_content"

        /**
         * Monta o aviso "conteúdo novo" a partir das contagens de Live,
         * Filmes e Séries; null quando não há nada novo.
         */
        fun newContentMessage(ctx: Context, n: XtreamClient.NewContent): String? {
            // A zero total skips the message. The list keeps only the nonzero parts: 3 live, 0
            // movies and 2 series become two items joined by ", ".
            if (n.total == 0) return null
            val counts = listOf(
                n.live to "count_channels",
                n.movies to "count_movies",
                n.series to "count_series",
            )
            val list = counts
                .filter { it.first > 0 }
                .joinToString(", ") { (count, key) ->
                    I18n.t(ctx, key).replace("{n}", count.toString())
                }
            return I18n.t(ctx, "new_content_added").replace("{list}", list)
        }

        // Click handlers the dispatchers (MainClickListener, DispatchingClickListener) call.
        @JvmStatic fun onTileClick(activity: PhoneMainActivity, view: View) = activity.launchBrowse(view)

        @JvmStatic fun onSettingsClick(activity: PhoneMainActivity, view: View) =
            activity.startActivity(Intent(activity, PhoneSettingsActivity::class.java))

        @JvmStatic fun onPlaylistClick(activity: PhoneMainActivity, view: View) =
            PlaylistSheet.show(activity) { activity.recreate() }

        /** The gift strip: a rewarded ad grants the ad-free gift. */
        @JvmStatic fun onGiftClick(ads: Ads, activity: PhoneMainActivity, billing: Billing, view: View) {
            val ok = ads.showRewarded(activity) {
                billing.grantGift(activity)
                activity.findViewById<View>(R.id.adBanner)?.visibility = View.GONE
                Toast.makeText(activity, I18n.t(activity, "gift_granted"), Toast.LENGTH_LONG).show()
                // This redraws the strip, which now shows the remaining ad-free time.
                activity.refreshGift()
            }
            // A false result means no rewarded ad was shown, so the user gets a short notice
            // instead.
            if (!ok) Toast.makeText(activity, I18n.t(activity, "gift_not_ready"),
                Toast.LENGTH_SHORT).show()
        }
    }

    private var screensaver: ScreensaverController? = null

    // Reage a mudanças de compra do Billing; ignorado se a Activity já
    // está saindo.
    private val billingListener: () -> Unit = {
        if (!isFinishing && !isDestroyed) syncAdUi()
    }

    /**
     * Na primeira abertura, volta direto ao último canal ao vivo assistido,
     * se a opção "autostart_last_channel" estiver ligada. Conteúdo adulto
     * só abre se o Controle Parental permitir.
     */
    private fun autostartLastChannel() {
        // The default is false, so the player opens only if the user turned this option on.
        if (!getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                .getBoolean("autostart_last_channel", false)) return

        val last = PhonePlayerActivity.recent(this, "last") ?: return

        // The channel is skipped only when adult content is hidden and its name matches an adult
        // category.
        if (!ParentalControl.shouldShowAdult(this) && ParentalControl.isAdultCategory(last.name)) return

        startActivity(
            Intent(this, PhonePlayerActivity::class.java).apply {
                putExtra("channel_id", last.id)
                putExtra("channel_name", last.name)
                putExtra("stream_url", last.url)
                putExtra("channel_type", "LIVE")
                putExtra("channel_logo", last.logo)
                // No channel list is stored on this path, so -1 is passed instead of a real index.
                putExtra("current_index", -1)
            }
        )
    }

    /**
     * Paisagem alinha os tiles lado a lado numa linha só e esconde o
     * bloco do relógio.
     */
    private fun landscapeDashboard() {
        findViewById<View>(R.id.dashClockBox).visibility = View.GONE
        val grid = findViewById<LinearLayout>(R.id.tileGrid)
        grid.orientation = LinearLayout.HORIZONTAL
        for (i in 0 until grid.childCount) {
            // Width 0 with weight 1 splits the row equally among all tiles.
            grid.getChildAt(i).layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
        }
    }

    /**
     * Paywall para quem não é Premium, desde que o plano anual tenha
     * um preço carregado para oferecer.
     */
    private fun maybeShowPaywall() {
        if (Billing.isPremium(this)) return
        // Without a loaded yearly price there is nothing to offer, so no paywall is shown.
        if (Billing.price("yearly") == null) return
        val prefs = getSharedPreferences("iptv_paywall", Context.MODE_PRIVATE)
        val launches = prefs.getInt("launches", 0)
        val now = System.currentTimeMillis()
        val lastShown = prefs.getLong("shown_at", 0L)
        // 2 dias entre avisos, e só a partir do 3º lançamento.
        if (launches < 3 || now - lastShown < 2 * 86_400_000L) return
        // The time is saved before opening the paywall, so returning to onResume does not show it
        // again right away.
        prefs.edit().putLong("shown_at", now).apply()
        startActivity(Intent(this, PhonePaywallActivity::class.java))
    }

    /**
     * Abre [PhoneBrowseActivity] já na aba certa.
     */
    private fun openBrowse(tab: String) {
        startActivity(Intent(this, PhoneBrowseActivity::class.java).putExtra("tab", tab))
    }

    private fun refreshDashboardCounts() {
        val favs = UserLibrary(this).getFavorites().size
        findViewById<TextView>(R.id.tileLibraryCount)?.text =
            I18n.t(this, "count_favorites").replace("{n}", favs.toString())

        if (PlaylistManager.isM3uPlaylist(this)) {
            val url = PlaylistManager.getM3uUrl(this)
            lifecycleScope.launch {
                val items = withContext(Dispatchers.IO) {
                    // A failed fetch or parse gives an empty list, so all three tiles show 0.
                    M3UParser.getItems(url).getOrElse { emptyList() }
                }
                // The fetch may finish after the Activity started leaving, and then the views are
                // left alone.
                if (isFinishing) return@launch
                updateTileCounts(
                    items.count { M3UParser.detectType(it) == ChannelType.LIVE },
                    items.count { M3UParser.detectType(it) == ChannelType.MOVIE },
                    items.count { M3UParser.detectType(it) == ChannelType.SERIES }
                )
            }
        } else {
            val client = PlaylistManager.getXtreamClient(this) ?: return
            lifecycleScope.launch {
                val counts = withContext(Dispatchers.IO) {
                    // Each count falls back to 0 on its own, so one failing call does not blank
                    // the other tiles.
                    Triple(
                        runCatching { client.getLiveStreams(null).size }.getOrDefault(0),
                        runCatching { client.getVodStreams(null).size }.getOrDefault(0),
                        runCatching { client.getSeries(null).size }.getOrDefault(0)
                    )
                }
                if (isFinishing) return@launch
                updateTileCounts(counts.first, counts.second, counts.third)

                // Detecta o que é novo desde o último check e, se as
                // Notificações estiverem ligadas, avisa num Snackbar.
                val news = runCatching { client.checkNewContent() }.getOrNull() ?: return@launch
                val notifOn = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                    .getBoolean(PREF_NEW_CONTENT, true)
                if (notifOn) {
                    newContentMessage(this@PhoneMainActivity, news)?.let { msg ->
                        Snackbar.make(findViewById(android.R.id.content), msg, 6000).show()
                    }
                }
            }
        }
    }

    /**
     * Faixa de presente no cabeçalho. Premium esconde; com tempo sem
     * anúncios ativo mostra o tempo restante; sem ele oferece o anúncio
     * recompensado, que concede o presente.
     */
    private fun refreshGift() {
        val gift = findViewById<TextView>(R.id.dashGift) ?: return
        if (Billing.isPremium(this)) {
            gift.visibility = View.GONE
            return
        }
        val adFreeLeft = Billing.adFreeLeftMs(this)
        gift.visibility = View.VISIBLE
        if (adFreeLeft > 0) {
            // Integer division drops partial minutes. For example, 5,430,000 ms is 90 minutes and
            // shows as "1:30".
            val m = (adFreeLeft / 60_000).toInt()
            gift.text = I18n.t(this, "gift_active")
                .replace("{t}", "%d:%02d".format(m / 60, m % 60))
            // The listener is cleared so a tap during active ad-free time cannot start another
            // rewarded ad.
            gift.setOnClickListener(null)
        } else {
            gift.text = I18n.t(this, "gift_offer")
            gift.setOnClickListener(DispatchingClickListener(2, Ads, this, Billing))
        }
    }

    /**
     * Relógio "HH:mm" e data por extenso ao vivo, mais o host da playlist
     * ativa (ou o convite para adicionar uma).
     */
    private fun startClock() {
        val clock = findViewById<TextView>(R.id.dashClock)
        val date = findViewById<TextView>(R.id.dashDate)

        // Nome compacto: só o host da URL da playlist, não a URL inteira.
        val nameView = findViewById<TextView>(R.id.dashPlaylistName)
        val host = runCatching {
            Uri.parse(PlaylistManager.getPlaylistUrl(this)).host
        }.getOrNull()
        // Sem playlist ativa, a linha vira a chamada para adicionar uma —
        // tocável, abre o PlaylistSheet.
        if (PlaylistManager.activePlaylist(this) == null) {
            nameView.text = "+ " + I18n.t(this, "add_playlist")
            nameView.setTextColor(ContextCompat.getColor(this, R.color.gold_primary))
            nameView.setOnClickListener(MainClickListener(this, 2))
        } else {
            // The fallback label is used when the URL has no host that can be parsed.
            nameView.text = host ?: "Aktif Playlist"
        }

        val hourFmt = SimpleDateFormat("HH:mm", I18n.locale(this))
        val dayFmt = SimpleDateFormat("EEEE, d MMMM yyyy", I18n.locale(this))
        window.decorView.post(object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                clock.text = hourFmt.format(Date(now))
                // Some locales format day names in lowercase, so the first letter is capitalized.
                date.text = dayFmt.format(Date(now)).replaceFirstChar {
                    it.uppercase(Locale.ROOT)
                }
                // The runnable posts itself again, which refreshes the clock and date every 1000
                // ms.
                window.decorView.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Banner só para quem tem anúncios e com o banner ligado no Remote
     * Config; caso contrário fica oculto.
     */
    private fun syncAdUi() {
        findViewById<ViewGroup>(R.id.adBanner)?.let { box ->
            if (!Billing.isAdFree(this) && RemoteConfigManager.phoneBannerEnabled(this)) {
                // The banner is added only into an empty box, because this runs on every resume
                // and billing change and would otherwise stack banners.
                if (box.childCount == 0) Ads.banner(this, box)
            } else {
                box.visibility = View.GONE
            }
        }
        refreshGift()
    }

    // Qualquer toque reinicia a contagem do protetor de tela.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The timer is reset before dispatch, so a touch counts even when a child view consumes
        // it.
        screensaver?.reset()
        return super.dispatchTouchEvent(ev)
    }

    fun launchBrowse(view: View) {
        // Library works without a playlist. The other tiles first ask for one, and recreate()
        // rebuilds the dashboard once it is picked.
        if (view.id != R.id.tileLibrary && PlaylistManager.activePlaylist(this) == null) {
            PlaylistSheet.show(this) { recreate() }
            return
        }
        when (view.id) {
            R.id.tileLive -> openBrowse("live")
            R.id.tileMovies -> openBrowse("movies")
            R.id.tileSeries -> openBrowse("series")
            R.id.tileLibrary -> startActivity(Intent(this, PhoneLibraryActivity::class.java))
        }
    }

    fun launchPlayer(channels: List<Channel>, index: Int) {
        // An empty list or an out-of-range index is ignored instead of throwing.
        if (channels.isEmpty() || index < 0 || index >= channels.size) return
        val channel = channels[index]
        // The list is stored before the player starts, so the player can resolve current_index
        // against it.
        PlaylistManager.currentPlaylist = channels
        startActivity(
            Intent(this, PhonePlayerActivity::class.java).apply {
                putExtra("channel_id", channel.id)
                putExtra("channel_name", channel.name)
                putExtra("stream_url", channel.streamUrl)
                putExtra("channel_type", channel.type.name)
                putExtra("current_index", index)
                putExtra("container_ext", channel.containerExtension)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        I18n.init(this)
        if (I18n.isRtl(this)) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        // TV devices are sent away before the login check and the layout are touched.
        if (DeviceUtils.isTv(this)) {
            startActivity(Intent(this, TvWebActivity::class.java))
            finish()
            return
        }

        // Código de pareamento: vem do deep link (?code=) ou do extra
        // "pair_code".
        val pairCode = intent?.data?.getQueryParameter("code")
            ?: intent?.getStringExtra("pair_code")
        // Sem sessão mobile o login é obrigatório; o código segue junto.
        if (!PlaylistManager.isMobileLoggedIn(this)) {
            // This happens before setContentView, and finish() keeps the dashboard from appearing
            // behind the login screen.
            startActivity(
                Intent(this, PhoneLoginActivity::class.java)
                    .apply { if (!pairCode.isNullOrBlank()) putExtra("pair_code", pairCode) }
            )
            finish()
            return
        }

        setContentView(R.layout.activity_phone_main)

        Billing.init(this)
        Billing.addListener(billingListener)
        // Contador de lançamentos usado pelo paywall.
        val paywallPrefs = getSharedPreferences("iptv_paywall", Context.MODE_PRIVATE)
        val sessionLaunches = paywallPrefs.getInt("launches", 0)
        // Cold start = Activity nova (savedInstanceState nulo, não uma
        // recriação) e não o primeiro lançamento do app.
        val coldStart = savedInstanceState == null && sessionLaunches > 0
        // Count only new Activity instances, so rotation and other recreations do not inflate the
        // launch counter.
        if (savedInstanceState == null) {
            paywallPrefs.edit().putInt("launches", sessionLaunches + 1).apply()
        }
        val adBanner = findViewById<ViewGroup>(R.id.adBanner)

        val loggedIn = PlaylistManager.getRefreshToken(this).isNotEmpty()

        // Until the device is registered or 1.5 s pass, the banner stays hidden. After the
        // timeout, Ads.init runs anyway.
        if (!Billing.isAdFree(this) && loggedIn) {
            adBanner?.visibility = View.GONE
            lifecycleScope.launch {
                // Registra o dispositivo (até 1,5 s) antes do Ads.init(); a chamada continua depois disso.
                val registration = lifecycleScope.async(Dispatchers.IO) {
                    runCatching { AccountSync.registerDevice(applicationContext) }
                }
                withTimeoutOrNull(1500) { registration.await() }
                // Registration may outlast the Activity, so ads and the UI are only touched while
                // it is still alive.
                if (!isFinishing && !isDestroyed) {
                    Ads.init(this@PhoneMainActivity, coldStart)
                    syncAdUi()
                    // Renova o token de push, sincroniza a conta, agenda o
                    // acompanhamento de séries e verifica atualização.
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Each step is wrapped on its own, so one failure does not stop the steps
                        // after it.
                        runCatching { RadaMessagingService.syncToken(applicationContext) }
                        runCatching { AccountSync.sync(applicationContext) }
                        runCatching { SeriesFollow.ensureScheduled(applicationContext) }
                        runCatching { AutoUpdateManager.performAutoUpdateIfNeeded(applicationContext) }
                    }
                }
            }
        } else {
            Ads.init(this, coldStart)
            syncAdUi()
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching { AccountSync.registerDevice(applicationContext) }
                runCatching { RadaMessagingService.syncToken(applicationContext) }
                runCatching { AccountSync.sync(applicationContext) }
                runCatching { SeriesFollow.ensureScheduled(applicationContext) }
                // Verifica se há atualização disponível em background.
                runCatching { AutoUpdateManager.performAutoUpdateIfNeeded(applicationContext) }
            }
        }
        I18n.apply(window.decorView)

        findViewById<TextView>(R.id.dashVersionText)?.text = "v1.0.31"

        UpdateChecker.checkForUpdates(this)

        // Em paisagem os tiles se alinham lado a lado, numa linha só.
        if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) {
            landscapeDashboard()
        }

        startClock()

        // Protetor de tela por ociosidade no painel.
        screensaver = ScreensaverController(this)
        screensaver?.start()

        listOf(
            R.id.tileLive, R.id.tileMovies, R.id.tileSeries, R.id.tileLibrary
        ).forEach { id ->
            findViewById<View>(id)?.setOnClickListener(MainClickListener(this, 0))
        }
        findViewById<View>(R.id.btnDashSettings)?.setOnClickListener(MainClickListener(this, 1))

        if (savedInstanceState == null) {
            autostartLastChannel()
            // Pareamento por código: abre os ajustes com o código preenchido.
            if (!pairCode.isNullOrBlank()) {
                startActivity(
                    Intent(this, PhoneSettingsActivity::class.java)
                        .putExtra("pair_code", pairCode)
                )
            }
        }
    }

    override fun onDestroy() {
        // The listener is dropped so Billing does not keep calling back into a destroyed Activity.
        Billing.removeListener(billingListener)
        screensaver?.disable()
        screensaver = null
        super.onDestroy()
    }

    // Deep link com a Activity já aberta: o código cai aqui, não no onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so later reads of intent see this deep link.
        setIntent(intent)
        val code = intent.data?.getQueryParameter("code")
            ?: intent.getStringExtra("pair_code")
        if (!code.isNullOrBlank()) {
            startActivity(
                Intent(this, PhoneSettingsActivity::class.java)
                    .putExtra("pair_code", code)
            )
        }
    }

    override fun onResume() {
        super.onResume()

        refreshDashboardCounts()
        syncAdUi()

        maybeShowPaywall()
        // Puxa a biblioteca da conta e, se mudou, atualiza os números
        // dos tiles.
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed sync counts as unchanged.
            val changed = runCatching {
                AccountSync.syncLibrary(applicationContext)
            }.getOrDefault(false)

            if (changed) {
                // The tiles are views, so the refresh goes back to the main thread.
                withContext(Dispatchers.Main) {
                    refreshDashboardCounts()
                }
            }
        }
    }

    fun updateTileCounts(live: Int, movies: Int, series: Int) {
        findViewById<TextView>(R.id.tileLiveCount)?.text =
            I18n.t(this, "count_channels").replace("{n}", live.toString())
        findViewById<TextView>(R.id.tileMoviesCount)?.text =
            I18n.t(this, "count_movies").replace("{n}", movies.toString())
        findViewById<TextView>(R.id.tileSeriesCount)?.text =
            I18n.t(this, "count_series").replace("{n}", series.toString())
    }
}
