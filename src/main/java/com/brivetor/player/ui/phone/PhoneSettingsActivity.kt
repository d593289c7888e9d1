package com.brivetor.player.ui.phone

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.brivetor.player.R
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.AutoUpdateInterval
import com.brivetor.player.data.AutoUpdateManager
import com.brivetor.player.data.CategoryManager
import com.brivetor.player.data.CategorySortMode
import com.brivetor.player.data.ChannelNameFilter
import com.brivetor.player.data.ChannelSortMode
import com.brivetor.player.data.EpgManager
import com.brivetor.player.data.HiddenCategory
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistData
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ProgramReminder
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.data.ScreensaverController
import com.brivetor.player.data.SeriesFollow
import com.brivetor.player.data.UiScaleManager
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.databinding.ActivityPhoneSettingsBinding
import com.brivetor.player.databinding.DialogChangePasswordBinding
import com.brivetor.player.monetize.Ads
import com.brivetor.player.monetize.Billing
import com.brivetor.player.player.HybridPlayer
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: one list of rows built in code into settingsContainer, and an account page (sync,
 * password, TV pairing, logout) drawn into the same container. The extra "pair_code" (from a
 * pairing link) opens the pairing dialog filled in. The dispatcher classes call the static
 * handlers below, which hold the logic.
 */
class PhoneSettingsActivity : AppCompatActivity() {

    companion object {
        /** The Browse tabs; a sort chosen here applies to all of them. */
        private val TABS = listOf("live", "movies", "series")
        private val SCREENSAVER_MINUTES = intArrayOf(0, 1, 2, 5, 10, 15, 30)
        private val ENGINES = arrayOf(HybridPlayer.ENGINE_AUTO, HybridPlayer.ENGINE_EXO, HybridPlayer.ENGINE_VLC)
        private val LIVE_FORMATS = arrayOf("ts", "m3u8")
        private val EPG_OFFSETS = (-12..12).toList()
        private const val PREF_AUTOSTART = "autostart_last_channel"

        private fun toast(ctx: Context, key: String) =
            Toast.makeText(ctx, I18n.t(ctx, key), Toast.LENGTH_SHORT).show()

        @JvmStatic fun openAccountPage(act: PhoneSettingsActivity, v: View) {
            act.accountPage = true
            act.render()
        }

        @JvmStatic fun onSubscriptionClicked(act: PhoneSettingsActivity, v: View) {
            act.startActivity(Intent(act, PhonePaywallActivity::class.java))
        }

        /** The account page goes back to the main list; the main list closes the screen. */
        @JvmStatic fun onBackButtonClicked(act: PhoneSettingsActivity, v: View) {
            if (act.accountPage) { act.accountPage = false; act.render() } else act.finish()
        }

        @JvmStatic fun onPlanButtonClicked(yearly: Boolean, act: PhoneSettingsActivity, v: View) {
            if (!Billing.buy(act, if (yearly) Billing.YEARLY else Billing.MONTHLY)) toast(act, "store_unavailable")
        }

        @JvmStatic fun onRowClicked(action: Function0<*>, v: View) { action.invoke() }

        @JvmStatic fun dismissPasswordDialog(dialog: AlertDialog, v: View) = dialog.dismiss()

        @JvmStatic fun onLanguageSelected(langs: List<*>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            I18n.setLang(act, (langs[which] as I18n.Language).code)
            act.recreate()
        }

        @JvmStatic fun onScaleSelected(scales: Array<UiScaleManager.GridScale>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            UiScaleManager.setScale(act, scales[which])
            act.render()
        }

        @JvmStatic fun onScreensaverSelected(minutes: IntArray, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            ScreensaverController.setTimeoutMinutes(act, minutes[which])
            act.render()
        }

        @JvmStatic fun onCategorySortSelected(modes: EnumEntries<CategorySortMode>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            TABS.forEach { CategoryManager.setSortMode(act, it, modes[which]) }
            act.render()
        }

        @JvmStatic fun onChannelSortSelected(modes: EnumEntries<ChannelSortMode>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            TABS.forEach { CategoryManager.setChannelSortMode(act, it, modes[which]) }
            act.render()
        }

        @JvmStatic fun onAutoUpdateIntervalSelected(intervals: EnumEntries<AutoUpdateInterval>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            d.dismiss()
            AutoUpdateManager.setInterval(act, intervals[which])
            act.render()
        }

        /** Stores the engine id where HybridPlayer reads it (iptv_prefs). */
        @JvmStatic fun onEngineSelected(engines: Array<String>, act: PhoneSettingsActivity, labels: Array<String>, d: DialogInterface, which: Int) {
            d.dismiss()
            act.prefs.edit().putString(HybridPlayer.PREF_KEY_ENGINE, engines[which]).apply()
            act.render()
        }

        /** Live stream container for Xtream URLs (XtreamClient.buildStreamUrl); the row shows it. */
        @JvmStatic fun onLiveFormatSelected(act: PhoneSettingsActivity, formats: Array<String>, value: Ref.ObjectRef<*>, d: DialogInterface, which: Int) {
            d.dismiss()
            act.prefs.edit().putString(XtreamClient.PREF_LIVE_FORMAT, formats[which]).apply()
            (value.element as? TextView)?.text = act.t("format_" + formats[which])
        }

        @JvmStatic fun onEpgOffsetSelected(act: PhoneSettingsActivity, hours: List<*>, value: Ref.ObjectRef<*>, d: DialogInterface, which: Int) {
            d.dismiss()
            EpgManager.setEpgOffsetHours(act, hours[which] as Int)
            (value.element as? TextView)?.text = offsetLabel(EpgManager.getEpgOffsetHours(act))
        }

        private fun offsetLabel(h: Int) = "%+d h".format(h)

        /** A blank URL removes the setting (EpgManager); the guide's cache is dropped either way. */
        @JvmStatic fun onCustomEpgSaved(input: EditText, act: PhoneSettingsActivity, playlistId: String, d: DialogInterface, which: Int) {
            EpgManager.setCustomXmltvUrl(act, playlistId, input.text.toString())
            EpgManager(act, playlistId).clearCache()
            act.render()
        }

        @JvmStatic fun onClearCustomEpgConfirmed(act: PhoneSettingsActivity, playlistId: String, d: DialogInterface, which: Int) {
            EpgManager.setCustomXmltvUrl(act, playlistId, null)
            EpgManager(act, playlistId).clearCache()
            act.render()
        }

        @JvmStatic fun onHiddenCategorySelected(list: List<*>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            val cat = list[which] as HiddenCategory
            AlertDialog.Builder(act)
                .setTitle(cat.name)
                .setMessage(act.t("unhide_category_confirm"))
                .setPositiveButton(act.t("unhide")) { dd, w -> onHiddenCategoryUnhideConfirmed(act, cat, dd, w) }
                .setNegativeButton(act.t("cancel"), null)
                .show()
        }

        @JvmStatic fun onHiddenCategoryUnhideConfirmed(act: PhoneSettingsActivity, cat: HiddenCategory, d: DialogInterface, which: Int) {
            CategoryManager.unhideCategory(act, cat.id)
            act.render()
        }

        @JvmStatic fun onUnhideAllRequested(act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            AlertDialog.Builder(act)
                .setMessage(act.t("unhide_all_confirm"))
                .setPositiveButton(act.t("unhide_all"), PhoneSettingsConfirmListener(act, 1))
                .setNegativeButton(act.t("cancel"), null)
                .show()
        }

        @JvmStatic fun onUnhideAllConfirmed(act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            CategoryManager.unhideAll(act)
            act.render()
        }

        @JvmStatic fun onReminderSelected(list: List<*>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            val r = list[which] as ProgramReminder
            AlertDialog.Builder(act)
                .setTitle(r.programTitle)
                .setMessage(act.t("reminder_delete_confirm"))
                .setPositiveButton(act.t("delete")) { dd, w -> onReminderDeleteConfirmed(act, r, dd, w) }
                .setNegativeButton(act.t("cancel"), null)
                .show()
        }

        @JvmStatic fun onReminderDeleteConfirmed(act: PhoneSettingsActivity, r: ProgramReminder, d: DialogInterface, which: Int) {
            ReminderManager.cancelReminder(act, r.id)
            act.render()
        }

        @JvmStatic fun onClearAllRemindersConfirmed(list: List<*>, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            list.forEach { ReminderManager.cancelReminder(act, (it as ProgramReminder).id) }
            act.render()
        }

        /** The active playlist offers edit only; the others use, edit and delete. */
        @JvmStatic fun onPlaylistActionSelected(active: Boolean, act: PhoneSettingsActivity, p: PlaylistData, d: DialogInterface, which: Int) {
            when (if (active) which + 1 else which) {
                0 -> { PlaylistManager.use(act, p); toast(act, "playlist_switched"); act.render() }
                1 -> PlaylistSheet.show(act, p) { act.render() }
                else -> {
                    PlaylistManager.removePlaylist(act, p)
                    val app = act.applicationContext
                    act.lifecycleScope.launch(Dispatchers.IO) { runCatching { AccountSync.delete(app, p) } }
                    act.render()
                }
            }
        }

        /** No account opens the login, no premium the paywall; otherwise a sync runs now. */
        @JvmStatic fun onAccountSyncClicked(state: AccountSync.State, act: PhoneSettingsActivity, v: View) {
            when (state) {
                AccountSync.State.NO_ACCOUNT -> act.startActivity(Intent(act, PhoneLoginActivity::class.java))
                AccountSync.State.NEEDS_PREMIUM -> act.startActivity(Intent(act, PhonePaywallActivity::class.java))
                else -> act.syncNow()
            }
        }

        @JvmStatic fun onLogoutConfirmed(act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            PlaylistManager.clear(act)
            act.startActivity(Intent(act, PhoneLoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            act.finish()
        }

        @JvmStatic fun onPairCodeSubmitted(input: EditText, act: PhoneSettingsActivity, d: DialogInterface, which: Int) {
            val code = input.text.toString().trim()
            if (code.isEmpty()) { toast(act, "pair_code_empty"); return }
            act.binding.settingsProgress.visibility = View.VISIBLE
            act.lifecycleScope.launch(Dispatchers.IO) {
                act.pairTv(code)
                withContext(Dispatchers.Main) { act.binding.settingsProgress.visibility = View.GONE }
            }
        }
    }

    internal lateinit var binding: ActivityPhoneSettingsBinding
    private var accountPage = false
    private val prefs get() = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    private fun t(key: String) = I18n.t(this, key)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)
        if (I18n.isRtl(this)) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        binding = ActivityPhoneSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        I18n.apply(binding.root)
        binding.btnSettingsBack.setOnClickListener(PhoneSettingsClickListener(this, 2))
        onBackPressedDispatcher.addCallback(this) { onBackButtonClicked(this@PhoneSettingsActivity, binding.btnSettingsBack) }
        Billing.init(this)
        // Pairing link: the dashboard hands the code on, and the pairing dialog opens filled in.
        val code = intent.getStringExtra("pair_code")
        if (savedInstanceState == null && !code.isNullOrBlank()) showPairDialog(code)
    }

    // Rebuilt on every return, so the paywall, login or playlist sheet show their effect.
    override fun onResume() {
        super.onResume()
        render()
    }

    internal fun render() {
        binding.settingsContainer.removeAllViews()
        binding.settingsError.visibility = View.GONE
        if (accountPage) renderAccount() else renderMain()
    }

    private fun renderMain() {
        binding.settingsTitle.text = t("settings")
        section("account")
        row("account", PlaylistManager.getAccountEmail(this).ifEmpty { t("not_signed_in") }, PhoneSettingsClickListener(this, 0))
        val premium = Billing.isPremium(this)
        row("subscription", t(if (premium) "premium_active" else "premium_free"), PhoneSettingsClickListener(this, 1))
        if (!premium) planButtons()
        row("support_app", null) { startActivity(Intent(this, PhoneTipActivity::class.java)) }

        section("playlists")
        val active = PlaylistManager.activePlaylist(this)
        PlaylistManager.savedPlaylists(this).forEach { p ->
            val isActive = active != null && PlaylistManager.keyOf(p) == PlaylistManager.keyOf(active)
            val name = p.name?.takeIf { it.isNotBlank() } ?: Uri.parse(p.url.orEmpty()).host ?: p.url.orEmpty()
            row("playlist:" + p.url, t(if (isActive) "playlist_active" else "playlist_" + p.type), name) {
                val items = (if (isActive) listOf("edit") else listOf("use", "edit", "delete")).map(::t)
                AlertDialog.Builder(this).setTitle(name)
                    .setItems(items.toTypedArray(), PhoneSettingsPlaylistDialogListener(this, p, isActive))
                    .setNegativeButton(t("cancel"), null).show()
            }
        }
        row("add_playlist", null) { PlaylistSheet.show(this) { render() } }
        if (active != null) row("refresh_now", null) { refreshNow() }

        section("general")
        val lang = I18n.getLang(this)
        row("language", I18n.LANGUAGES.firstOrNull { it.code == lang }?.name) {
            choose("language", I18n.LANGUAGES.map { it.name }, I18n.LANGUAGES.indexOfFirst { it.code == lang },
                PhoneSettingsListDialogListener(I18n.LANGUAGES, this, 0))
        }
        val scales = UiScaleManager.GridScale.values()
        row("grid_size", t("scale_" + UiScaleManager.getScale(this).name.lowercase())) {
            choose("grid_size", scales.map { t("scale_" + it.name.lowercase()) }, UiScaleManager.getScale(this).ordinal) { d, w ->
                onScaleSelected(scales, this, d, w) }
        }
        val saver = ScreensaverController.getTimeoutMinutes(this)
        row("screensaver", minutesLabel(saver)) {
            choose("screensaver", SCREENSAVER_MINUTES.map(::minutesLabel), SCREENSAVER_MINUTES.indexOf(saver)) { d, w ->
                onScreensaverSelected(SCREENSAVER_MINUTES, this, d, w) }
        }

        section("content")
        val catSort = CategoryManager.getSortMode(this, TABS[0])
        row("category_sort", t("sort_" + catSort.id)) {
            choose("category_sort", CategorySortMode.entries.map { t("sort_" + it.id) }, catSort.ordinal,
                PhoneSettingsAccountDialogListener(CategorySortMode.entries, this, 0))
        }
        val chSort = CategoryManager.getChannelSortMode(this, TABS[0])
        row("channel_sort", t("sort_" + chSort.id)) {
            choose("channel_sort", ChannelSortMode.entries.map { t("sort_" + it.id) }, chSort.ordinal,
                PhoneSettingsAccountDialogListener(ChannelSortMode.entries, this, 2))
        }
        row("hidden_categories", CategoryManager.getHiddenCategories(this).size.toString()) { showHiddenCategories() }
        val interval = AutoUpdateManager.getInterval(this)
        row("auto_update", t("update_" + interval.id)) {
            choose("auto_update", AutoUpdateInterval.entries.map { t("update_" + it.id) }, interval.ordinal,
                PhoneSettingsAccountDialogListener(AutoUpdateInterval.entries, this, 1))
        }
        toggle("clean_prefixes", prefs.getBoolean(ChannelNameFilter.PREF_CLEAN_PREFIXES, false)) {
            prefs.edit().putBoolean(ChannelNameFilter.PREF_CLEAN_PREFIXES, it).apply()
            ChannelNameFilter.load(this)
        }

        section("player")
        val engine = prefs.getString(HybridPlayer.PREF_KEY_ENGINE, HybridPlayer.ENGINE_AUTO) ?: HybridPlayer.ENGINE_AUTO
        row("player_engine", t("engine_$engine")) {
            val labels = ENGINES.map { t("engine_$it") }.toTypedArray()
            choose("player_engine", labels.toList(), ENGINES.indexOf(engine)) { d, w -> onEngineSelected(ENGINES, this, labels, d, w) }
        }
        val format = prefs.getString(XtreamClient.PREF_LIVE_FORMAT, "ts") ?: "ts"
        val formatRef = Ref.ObjectRef<TextView>()
        formatRef.element = row("live_format", t("format_$format")) {
            choose("live_format", LIVE_FORMATS.map { t("format_$it") }, LIVE_FORMATS.indexOf(format)) { d, w ->
                onLiveFormatSelected(this, LIVE_FORMATS, formatRef, d, w) }
        }
        toggle(PREF_AUTOSTART, prefs.getBoolean(PREF_AUTOSTART, false)) { prefs.edit().putBoolean(PREF_AUTOSTART, it).apply() }

        section("epg")
        val offset = EpgManager.getEpgOffsetHours(this)
        val offsetRef = Ref.ObjectRef<TextView>()
        offsetRef.element = row("epg_offset", offsetLabel(offset)) {
            choose("epg_offset", EPG_OFFSETS.map(::offsetLabel), EPG_OFFSETS.indexOf(offset)) { d, w ->
                onEpgOffsetSelected(this, EPG_OFFSETS, offsetRef, d, w) }
        }
        // The guide and the auto-updater read the custom XMLTV URL under the active playlist's key.
        val epgId = active?.let(PlaylistManager::keyOf) ?: "default"
        row("custom_epg", EpgManager.getCustomXmltvUrl(this, epgId) ?: t("not_set")) { showCustomEpgDialog(epgId) }
        row("reminders", ReminderManager.getAllReminders(this).size.toString()) { showReminders() }

        section("notifications")
        toggle("notif_new_content", prefs.getBoolean(PhoneMainActivity.PREF_NEW_CONTENT, true)) {
            prefs.edit().putBoolean(PhoneMainActivity.PREF_NEW_CONTENT, it).apply()
        }
        toggle("notif_new_episodes", SeriesFollow.enabled(this)) { SeriesFollow.setEnabled(this, it) }

        section("parental")
        toggle("hide_adult", ParentalControl.isAdultHidden(this)) { on ->
            // Showing adult content again needs the PIN.
            if (on) ParentalControl.setAdultHidden(this, true)
            else verifyPin { ParentalControl.setAdultHidden(this, false); render() }
        }
        row("change_pin", null) {
            verifyPin {
                PhonePinDialogFragment.show(this, PhonePinDialogFragment.MODE_SET, t("pin_new"), t("pin_new_desc"), PinUpdateCallback(this))
            }
        }
        if (Ads.privacyOptionsRequired(this)) row("privacy_options", null) { Ads.showPrivacyOptions(this) }
    }

    private fun renderAccount() {
        binding.settingsTitle.text = t("account")
        val hasAccount = PlaylistManager.getRefreshToken(this).isNotEmpty()
        row("email", PlaylistManager.getAccountEmail(this).ifEmpty { t("not_signed_in") }, null)
        val state = AccountSync.state(this)
        val last = AccountSync.lastSync(this)
        val stateText = t("sync_" + state.name.lowercase()) +
            if (state == AccountSync.State.ON && last > 0) " · " + SimpleDateFormat("dd.MM HH:mm", I18n.locale(this)).format(Date(last)) else ""
        row("account_sync", stateText, View.OnClickListener { onAccountSyncClicked(state, this, it) })
        if (hasAccount) row("change_password", null) { showChangePasswordDialog() }
        row("pair_tv", null) { showPairDialog(null) }
        row("logout", null) {
            AlertDialog.Builder(this).setMessage(t("logout_confirm"))
                .setPositiveButton(t("logout"), PhoneSettingsConfirmListener(this, 2))
                .setNegativeButton(t("cancel"), null).show()
        }
    }

    // ── Rows ──

    private fun section(key: String) {
        binding.settingsContainer.addView(TextView(this).apply {
            text = t(key).uppercase(I18n.locale(this@PhoneSettingsActivity))
            setTextColor(ContextCompat.getColor(context, R.color.gold_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(16.dp(), 20.dp(), 16.dp(), 6.dp())
        })
    }

    /** A row tagged with its key and titled with the key's text; returns its value line. */
    private fun row(key: String, value: String?, listener: View.OnClickListener?, title: String = t(key)): TextView {
        val valueView = TextView(this).apply {
            text = value
            visibility = if (value == null) View.GONE else View.VISIBLE
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        binding.settingsContainer.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = key
            setPadding(16.dp(), 12.dp(), 16.dp(), 12.dp())
            addView(TextView(context).apply {
                text = title
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            })
            addView(valueView)
            if (listener != null) {
                setBackgroundResource(android.R.drawable.list_selector_background)
                setOnClickListener(listener)
            }
        })
        return valueView
    }

    // Each row runs its action through onRowClicked (CallbackClickListener's default kind).
    private fun row(key: String, value: String?, title: String = t(key), action: () -> Unit) =
        row(key, value, View.OnClickListener { onRowClicked(action, it) }, title)

    private fun toggle(key: String, on: Boolean, set: (Boolean) -> Unit) {
        val row = row(key, null) { set(!on); render() }.parent as LinearLayout
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.getChildAt(0).layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(SwitchCompat(this).apply { isChecked = on; isClickable = false; isFocusable = false })
    }

    private fun planButtons() {
        val box = LinearLayout(this).apply { setPadding(16.dp(), 0, 16.dp(), 8.dp()) }
        listOf(false to Billing.MONTHLY, true to Billing.YEARLY).forEach { (yearly, plan) ->
            box.addView(MaterialButton(this).apply {
                text = t("plan_$plan") + (Billing.price(plan)?.let { " · $it" } ?: "")
                tag = "plan:$plan"
                setOnClickListener(PhoneSettingsToggleListener(this@PhoneSettingsActivity, yearly))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 8.dp() })
        }
        binding.settingsContainer.addView(box)
    }

    private fun minutesLabel(m: Int) = if (m == 0) t("off") else t("minutes_n").replace("{n}", m.toString())

    private fun choose(titleKey: String, labels: List<String>, checked: Int, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setTitle(t(titleKey))
            .setSingleChoiceItems(labels.toTypedArray(), checked, listener)
            .setNegativeButton(t("cancel"), null).show()
    }

    private fun verifyPin(then: () -> Unit) {
        PhonePinDialogFragment.show(this, PhonePinDialogFragment.MODE_VERIFY, t("pin_current"), t("pin_current_desc")) { ok, _ ->
            if (ok) then()
        }
    }

    // ── Dialogs ──

    private fun showHiddenCategories() {
        val list = CategoryManager.getHiddenCategories(this)
        if (list.isEmpty()) { toast(this, "no_hidden_categories"); return }
        AlertDialog.Builder(this).setTitle(t("hidden_categories"))
            .setItems(list.map { it.name }.toTypedArray(), PhoneSettingsListDialogListener(list, this, 1))
            .setNeutralButton(t("unhide_all"), PhoneSettingsConfirmListener(this, 0))
            .setNegativeButton(t("cancel"), null).show()
    }

    private fun showReminders() {
        val list = ReminderManager.getAllReminders(this).sortedBy { it.startSec }
        if (list.isEmpty()) { toast(this, "no_reminders"); return }
        val fmt = SimpleDateFormat("dd.MM HH:mm", I18n.locale(this))
        val items = list.map { "${fmt.format(Date(it.startSec * 1000))}  ${it.programTitle} · ${it.channelName}" }
        AlertDialog.Builder(this).setTitle(t("reminders"))
            .setItems(items.toTypedArray(), PhoneSettingsListDialogListener(list, this, 2))
            .setNeutralButton(t("clear_all")) { _, _ ->
                AlertDialog.Builder(this).setMessage(t("clear_reminders_confirm"))
                    .setPositiveButton(t("clear_all"), PhoneSettingsListDialogListener(list, this, 3))
                    .setNegativeButton(t("cancel"), null).show()
            }
            .setNegativeButton(t("cancel"), null).show()
    }

    private fun input(text: String?, hint: String, type: Int) = EditText(this).apply {
        id = android.R.id.edit
        setText(text)
        this.hint = hint
        inputType = type
        setSingleLine()
    }

    private fun padded(v: View) = LinearLayout(this).apply { setPadding(20.dp(), 8.dp(), 20.dp(), 0); addView(v) }

    private fun showCustomEpgDialog(playlistId: String) {
        val current = EpgManager.getCustomXmltvUrl(this, playlistId)
        val et = input(current, "https://…/xmltv.xml", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val b = AlertDialog.Builder(this).setTitle(t("custom_epg")).setMessage(t("custom_epg_desc"))
            .setView(padded(et))
            .setPositiveButton(t("save")) { d, w -> onCustomEpgSaved(et, this, playlistId, d, w) }
            .setNegativeButton(t("cancel"), null)
        if (current != null) b.setNeutralButton(t("clear")) { _, _ ->
            AlertDialog.Builder(this).setMessage(t("custom_epg_clear_confirm"))
                .setPositiveButton(t("clear")) { d, w -> onClearCustomEpgConfirmed(this, playlistId, d, w) }
                .setNegativeButton(t("cancel"), null).show()
        }
        b.show()
    }

    private fun showPairDialog(code: String?) {
        val et = input(code, t("pair_code"), InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this).setTitle(t("pair_tv")).setMessage(t("pair_tv_desc"))
            .setView(padded(et))
            .setPositiveButton(t("pair")) { d, w -> onPairCodeSubmitted(et, this, d, w) }
            .setNegativeButton(t("cancel"), null).show()
    }

    private fun showChangePasswordDialog() {
        val b = DialogChangePasswordBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(b.root).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        b.dialogChangePwTitle.text = t("change_password")
        b.dialogChangePwDesc.text = t("change_password_desc")
        b.tilCurrentPassword.hint = t("current_password")
        b.tilNewPassword.hint = t("new_password")
        b.btnChangePwSubmit.text = t("save")
        b.btnChangePwCancel.text = t("cancel")
        b.etCurrentPassword.doAfterTextChanged { b.tilCurrentPassword.error = null }
        b.etNewPassword.doAfterTextChanged { b.tilNewPassword.error = null }
        b.btnChangePwCancel.setOnClickListener { dismissPasswordDialog(dialog, it) }
        b.btnChangePwSubmit.setOnClickListener {
            val current = b.etCurrentPassword.text.toString()
            val new = b.etNewPassword.text.toString()
            if (current.isEmpty()) b.tilCurrentPassword.error = t("field_required")
            if (new.isEmpty()) b.tilNewPassword.error = t("field_required")
            if (current.isEmpty() || new.isEmpty()) return@setOnClickListener
            b.btnChangePwSubmit.isEnabled = false
            b.pbChangePw.visibility = View.VISIBLE
            lifecycleScope.launch { submitPasswordChange(b.btnChangePwSubmit, b.pbChangePw, current, new, dialog, b.tilCurrentPassword) }
        }
        dialog.show()
    }

    // ── Background work ──

    private fun syncNow() {
        binding.settingsProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { AccountSync.sync(applicationContext) } }
            if (isFinishing || isDestroyed) return@launch
            binding.settingsProgress.visibility = View.GONE
            render()
            if (AccountSync.state(this@PhoneSettingsActivity) == AccountSync.State.ERROR) {
                binding.settingsError.text = t("sync_failed")
                binding.settingsError.visibility = View.VISIBLE
            } else toast(this@PhoneSettingsActivity, "sync_done")
        }
    }

    private fun refreshNow() {
        binding.settingsProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { AutoUpdateManager.performAutoUpdateIfNeeded(applicationContext, force = true) }
            if (isFinishing || isDestroyed) return@launch
            binding.settingsProgress.visibility = View.GONE
            toast(this@PhoneSettingsActivity, "refresh_done")
        }
    }
}
