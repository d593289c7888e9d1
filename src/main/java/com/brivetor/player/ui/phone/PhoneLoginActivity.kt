/*
 * Drives a phone sign-in screen with four modes, each showing its own panels, and routes one
 * primary button to the matching submit path. Account modes check the email and password, or get a
 * Google ID token through Credential Manager. They then run a shared flow on the IO dispatcher
 * that stores the refresh token, registers the device and fetches the account's playlists. A
 * non-empty list opens a picker, and the chosen playlist is saved together with the pending method
 * and email before the main screen opens. Xtream and M3U modes authenticate directly against the
 * entered server and save those credentials instead, while clicks reach the activity through
 * listener objects that call the companion's static handlers.
 */
package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.R
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.ApiService
import com.brivetor.player.data.AuthTokens
import com.brivetor.player.data.I18n
import com.brivetor.player.data.M3uPlaylistClient
import com.brivetor.player.data.PlaylistData
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.monetize.Billing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Phone login screen: Google or email/password account sign-in and sign-up, with Xtream and M3U as
 *  manual fallbacks. */
class PhoneLoginActivity : AppCompatActivity() {

    /**
     * Declaration order matters: setMode finds the selected tab by subtracting XTREAM's ordinal,
     * so XTREAM must come directly before M3U, in the same order that buildTabs adds the tabs.
     */
    enum class Mode { SIGN_IN, SIGN_UP, XTREAM, M3U }

    private val api = ApiService()
    /**
     * Only setMode changes this, which keeps the visible panels and the route taken by submit in
     * step.
     */
    private var mode = Mode.SIGN_IN
    private lateinit var btnPrimary: MaterialButton
    private lateinit var btnGoogle: MaterialButton
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tilPass: TextInputLayout
    private lateinit var pb: ProgressBar
    private lateinit var tabSwitcher: LinearLayout

    /**
     * Both are set just before an account call starts and are read later by usePlaylist, so the
     * saved account records how and as whom the user signed in.
     */
    private var pendingMethod: String = ""
    private var pendingEmail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_login)
        I18n.apply(window.decorView)

        tabSwitcher = findViewById(R.id.tabSwitcher)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnGoogle = findViewById(R.id.btnGoogle)
        tilEmail = findViewById(R.id.tilEmail)
        tilPass = findViewById(R.id.tilAccountPassword)
        pb = findViewById(R.id.pbAccount)

        tilEmail.hint = translate("email")
        tilPass.hint = translate("password")
        findViewById<TextInputLayout>(R.id.tilUrl).hint = translate("server_url_hint")
        findViewById<TextInputLayout>(R.id.tilUsername).hint = translate("username")
        findViewById<TextInputLayout>(R.id.tilPassword).hint = translate("password")

        // Clear the inline error the moment the user edits the field.
        tilEmail.editText?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { tilEmail.error = null }
        })
        tilPass.editText?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { tilPass.error = null }
        })
        findViewById<TextView>(R.id.tvAppVersion).text = "StreamBox v1.0.31 (34)"

        // setupTerms and Billing.init run before any click listener is attached.
        setupTerms()
        Billing.init(this)

        // Each listener gets this activity and a distinct index, and the dispatchers route clicks
        // to the companion's static handlers.
        btnPrimary.setOnClickListener(LoginClickListener(this, 0))
        btnGoogle.setOnClickListener(LoginClickListener(this, 1))
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(LoginClickListener(this, 2))
        findViewById<TextView>(R.id.tvModeSwitch).setOnClickListener(LoginClickListener(this, 3))
        findViewById<TextView>(R.id.tvManualSwitch).setOnClickListener(LoginClickListener(this, 4))

        // The first setMode call restyles every child of tabSwitcher, so the tabs are added before
        // it.
        buildTabs()
        setMode(Mode.SIGN_IN)
    }

    /**
     * True for the two server-based modes, which hide the account and Google sections and show the
     * tab switcher instead.
     */
    private val manual: Boolean get() = mode == Mode.XTREAM || mode == Mode.M3U

    /**
     * Rebuilds every mode-dependent label and visibility from m alone, so repeated calls are
     * harmless; the only effect it has on earlier state is clearing the inline errors.
     */
    private fun setMode(m: Mode) {
        mode = m
        // Clear any leftover inline validation errors from the previous mode.
        tilEmail.error = null
        tilPass.error = null
        val signup = m == Mode.SIGN_UP
        findViewById<TextView>(R.id.tvLoginTitle).text =
            translate(if (manual) "manual_login" else if (signup) "create_account" else "login")
        findViewById<TextView>(R.id.tvLoginSubtitle).text =
            translate(if (manual) "manual_login_hint" else if (signup) "signup_subtitle" else "account_login_hint")
        btnPrimary.text = translate(when (m) {
            Mode.SIGN_IN -> "login"
            Mode.SIGN_UP -> "create_account"
            Mode.XTREAM -> "connect"
            Mode.M3U -> "load"
        })
        // "Forgot password?" is offered only in sign-in.
        findViewById<TextView>(R.id.tvForgotPassword).apply {
            text = translate("forgot_password")
            visibility = if (m == Mode.SIGN_IN) View.VISIBLE else View.GONE
        }
        // The autofill hint switches so that password managers offer to save a new password on
        // sign-up and fill an existing one on sign-in.
        tilPass.editText?.setAutofillHints(if (signup) "newPassword" else "password")
        btnGoogle.text = translate(if (signup) "google_signup" else "google_signin")
        // Destructured pair: on sign-up the link reads the have_account text followed by login,
        // and otherwise no_account followed by register.
        val (prefixKey, actionKey) = if (signup) "have_account" to "login" else "no_account" to "register"
        val tv = findViewById<TextView>(R.id.tvModeSwitch)
        tv.isVisible = !manual
        // Only the action word is coloured gold and bolded. The bold span starts at the builder's
        // length minus the action's length, which is where the appended action begins: with a
        // 10-character prefix, one space and an 8-character action, the length is 19 and bold
        // covers 11 to 19.
        tv.text = SpannableStringBuilder(translate(prefixKey))
            .append(' ')
            .append(
                translate(actionKey),
                ForegroundColorSpan(ContextCompat.getColor(tv.context, R.color.gold_primary)),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            .apply { setSpan(StyleSpan(android.graphics.Typeface.BOLD), length - translate(actionKey).length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        findViewById<TextView>(R.id.tvManualSwitch).text = translate(if (manual) "back_to_account" else "manual_login_link")
        findViewById<View>(R.id.accountPanel).isVisible = !manual
        findViewById<View>(R.id.googleSection).isVisible = !manual
        // The tab switcher appears only in manual modes, where exactly one of the Xtream and M3U
        // panels is visible.
        tabSwitcher.isVisible = manual
        findViewById<View>(R.id.xtreamPanel).isVisible = m == Mode.XTREAM
        findViewById<View>(R.id.m3uPanel).isVisible = m == Mode.M3U
        for (idx in 0 until tabSwitcher.childCount) {
            // Child 0 pairs with XTREAM and child 1 with M3U. For M3U, 3 minus 2 gives 1 and the
            // second tab is highlighted; in account modes the difference is negative (SIGN_IN
            // gives -2), so no tab is highlighted.
            val sel = (idx == m.ordinal - Mode.XTREAM.ordinal)
            (tabSwitcher.getChildAt(idx) as TextView).apply {
                setBackgroundResource(if (sel) R.drawable.bg_category_active else R.drawable.bg_search_view)
                setTextColor(if (sel) 0xFFF59E0B.toInt() else 0xFF9CA3AF.toInt())
            }
        }
    }

    private fun buildTabs() {
        // Builds one equal-weight tab per manual mode, and each tab's click listener carries its
        // mode so the handler knows which tab was tapped.
        listOf("Xtream" to Mode.XTREAM, "M3U" to Mode.M3U).forEach { (label, m) ->
            val tv = TextView(this).apply {
                text = label
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(10), dp(8), dp(10))
                setOnClickListener(PhoneMultiClickListener(this@PhoneLoginActivity, 6, m))
            }
            tabSwitcher.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                // Only the first tab gets an end margin, which leaves an 8 dp gap between the two.
                marginEnd = if (m == Mode.XTREAM) dp(8) else 0
            })
        }
    }

    /**
     * Converts dp to pixels by density and truncates: at density 2.75, dp(10) gives 27.5, which
     * becomes 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun translate(key: String) = I18n.t(this, key)

    // ── Email / password ─────────────────────────────────────────────────────

    private fun submit() {
        // Both SIGN_IN and SIGN_UP fall through to submitAccount; the two manual modes each have
        // their own submit.
        when (mode) {
            Mode.XTREAM -> submitXtream()
            Mode.M3U -> submitM3u()
            else -> submitAccount()
        }
    }

    private fun submitAccount() {
        // The email is trimmed and lowercased before it is validated, sent and stored; the
        // password is used exactly as typed.
        val email = tilEmail.editText?.text.toString().trim().lowercase()
        val password = tilPass.editText?.text.toString()
        // Both fields are checked before the early return, so all errors show at once rather than
        // one per tap.
        tilEmail.error = if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) null else translate("invalid_email")
        tilPass.error = when {
            password.isEmpty() -> translate("field_required")
            // The six-character minimum applies only on sign-up, and sign-in accepts any non-empty
            // password.
            mode == Mode.SIGN_UP && password.length < 6 -> translate("password_min")
            else -> null
        }
        if (tilEmail.error != null || tilPass.error != null) return
        // These are recorded before the call so that usePlaylist can save them once a playlist is
        // picked.
        pendingMethod = "email"
        pendingEmail = email
        accountFlow {
            if (mode == Mode.SIGN_UP) api.accountRegister(email, password) else api.accountLogin(email, password)
        }
    }

    /**
     * Requests a Sign in with Google credential and converts the returned data into a Google ID
     * token credential; the ID token goes to the server and the credential's id becomes the
     * pending email.
     */
    private fun googleSignIn() {
        val option = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        lifecycleScope.launch {
            // getCredential suspends while the system sheet is shown. A user cancel is ignored
            // silently, and any other failure shows its message, or a generic text, in a toast.
            try {
                val result = CredentialManager.create(this@PhoneLoginActivity)
                    .getCredential(this@PhoneLoginActivity, request)
                val data = GoogleIdTokenCredential.createFrom(result.credential.data)
                pendingMethod = "google"
                pendingEmail = data.id
                accountFlow { api.googleLogin(data.idToken) }
            } catch (_: GetCredentialCancellationException) {
            } catch (e: Exception) {
                Toast.makeText(this@PhoneLoginActivity, e.message ?: translate("login_failed"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shared tail of email and Google sign-in that hands the UI code a single Result. call runs on
     * the IO dispatcher, mapCatching turns exceptions from the follow-up steps into a failure, and
     * the outer try catches anything thrown by call itself.
     */
    private fun accountFlow(call: () -> Result<AuthTokens>) {
        busy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // The steps run in order: save the refresh token, register the device with the
                    // access token, then fetch playlists. A failure in a later step fails the
                    // result, but steps already done are not undone.
                    call().mapCatching { tokens ->
                        // The refresh token is kept where AccountSync mints access tokens from.
                        PlaylistManager.saveRefreshToken(this@PhoneLoginActivity, tokens.refreshToken)
                        AccountSync.registerDevice(applicationContext, tokens.accessToken)
                        api.accountPlaylists(tokens.accessToken).getOrThrow()
                    }
                } catch (e: Exception) { Result.failure(e) }
            }
            // If the activity is already finishing when the background work returns, the UI
            // updates are skipped.
            if (isFinishing) return@launch
            result.onSuccess { playlists ->
                when {
                    // There are three outcomes. Playlists open a picker; no playlists on sign-in
                    // shows a toast and stays here; no playlists on sign-up shows a hint and opens
                    // main without saving the account.
                    playlists.isNotEmpty() -> {
                        busy(false)
                        val items = playlists.map { playlistLabel(it) }.toTypedArray()
                        // The dialog cannot be cancelled, so it closes only when the user picks an
                        // entry. The list is copied into an ArrayList for the listener to index by
                        // position.
                        AlertDialog.Builder(this@PhoneLoginActivity)
                            .setTitle(translate("choose_playlist"))
                            .setItems(items, PreferenceDialogClickListener(this@PhoneLoginActivity, 0, ArrayList(playlists)))
                            .setCancelable(false)
                            .show()
                    }
                    mode == Mode.SIGN_IN -> {
                        busy(false)
                        Toast.makeText(this@PhoneLoginActivity, translate("no_playlists_for_login"), Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        busy(false)
                        Toast.makeText(this@PhoneLoginActivity, translate("signed_in_create_list_hint"), Toast.LENGTH_LONG).show()
                        openMain()
                    }
                }
            }.onFailure { err ->
                busy(false)
                Toast.makeText(this@PhoneLoginActivity, err.message ?: translate("login_failed"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A playlist with no URL is ignored, and since the picker has already closed, the user stays
     * on this screen.
     */
    private fun usePlaylist(pl: PlaylistData) {
        if (pl.url == null) return
        PlaylistManager.use(this, pl)
        // Records the sign-in method and email that were captured before the account call.
        PlaylistManager.saveAccount(this@PhoneLoginActivity, pendingMethod, pendingEmail)
        openMain()
    }

    /**
     * Substitutes the two labels into the consent template, then finds each label to attach a link
     * and the gold colour; a label missing from the translated template simply gets no link.
     */
    private fun setupTerms() {
        val tosText = translate("terms_of_use")
        val privText = translate("privacy_policy")
        val rawText = translate("terms_accept")
            .replace("{terms}", tosText)
            .replace("{privacy}", privText)

        val ss = android.text.SpannableString(rawText)
        val goldColor = ContextCompat.getColor(this, R.color.gold_primary)
        listOf(tosText to TERMS_URL, privText to PRIVACY_URL).forEach { (label, url) ->
            val start = rawText.indexOf(label)
            if (start >= 0) {
                ss.setSpan(object : android.text.style.ClickableSpan() {
                    override fun onClick(v: View) {
                        // Failures to start a viewer, such as no app handling the URL, are
                        // swallowed.
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
                    }
                }, start, start + label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss.setSpan(ForegroundColorSpan(goldColor), start, start + label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val tv = findViewById<TextView>(R.id.tvTermsText)
        tv.text = ss
        // Without LinkMovementMethod, taps would not reach the ClickableSpan's onClick.
        tv.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * Builds a separate reset dialog with its own email field, progress bar and buttons;
     * sendResetEmail does the checking and the network call.
     */
    private fun showForgotPasswordDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val dialog = AlertDialog.Builder(this)
            .setView(v)
            .create()
        // A transparent window background lets the inflated layout's own background set the
        // dialog's shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvTitle = v.findViewById<TextView>(R.id.dialogForgotTitle)
        val tvDesc  = v.findViewById<TextView>(R.id.dialogForgotDesc)
        val til     = v.findViewById<TextInputLayout>(R.id.tilForgotEmail)
        val pb      = v.findViewById<ProgressBar>(R.id.pbForgot)
        val btnSend = v.findViewById<MaterialButton>(R.id.btnForgotSend)
        val btnCan  = v.findViewById<TextView>(R.id.btnForgotCancel)

        tvTitle.text = translate("forgot_password")
        tvDesc.text  = translate("forgot_password_desc")
        til.hint     = translate("email")
        btnSend.text = translate("send_reset_link")
        btnCan.text  = translate("cancel")

        // Pre-fill with what they already typed in the main login form
        val preFilled = tilEmail.editText?.text.toString().trim()
        // Non-empty text is copied over trimmed but not lowercased; sendResetEmail lowercases it
        // when sending.
        if (preFilled.isNotEmpty()) til.editText?.setText(preFilled)

        til.editText?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { til.error = null }
        })

        btnCan.setOnClickListener(LoginSettingsClickListener(dialog, 0))
        btnSend.setOnClickListener(ActionClickListener(til, this, btnSend, pb, dialog))
        dialog.show()
    }

    // ── Manual (Xtream / M3U) ────────────────────────────────────────────────

    private fun submitM3u() {
        // Empty input only shows a short toast, with no inline error on the field.
        val raw = findViewById<TextView>(R.id.etM3uUrl).text.toString().trim()
        if (raw.isEmpty()) {
            Toast.makeText(this, translate("login_enter_m3u_url"), Toast.LENGTH_SHORT).show(); return
        }
        val url = normalizeUrl(raw)
        busy(true)
        lifecycleScope.launch {
            // A new client authenticates the URL off the main thread. On success the type is saved
            // as m3u with an empty username and password.
            val r = withContext(Dispatchers.IO) { M3uPlaylistClient(this@PhoneLoginActivity, url).authenticate() }
            if (isFinishing) return@launch
            r.onSuccess {
                PlaylistManager.saveMobileCredentials(this@PhoneLoginActivity, "m3u", url, "", "")
                openMain()
            }.onFailure { t ->
                busy(false)
                Toast.makeText(this@PhoneLoginActivity, t.message ?: translate("login_failed"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only the URL is required; the username and password may be empty and are passed on trimmed.
     */
    private fun submitXtream() {
        val url = findViewById<TextView>(R.id.etUrl).text.toString().trim()
        val user = findViewById<TextView>(R.id.etUsername).text.toString().trim()
        val pass = findViewById<TextView>(R.id.etPassword).text.toString().trim()
        if (url.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilUrl).error = translate("field_required")
            return
        }
        findViewById<TextInputLayout>(R.id.tilUrl).error = null
        val normalized = normalizeUrl(url)
        busy(true)
        lifecycleScope.launch {
            val client = XtreamClient(this@PhoneLoginActivity, normalized, user, pass)
            val result = withContext(Dispatchers.IO) { client.authenticate() }
            if (isFinishing) return@launch
            result.onSuccess {
                // The client's baseUrl is saved here rather than the normalized string passed to
                // it.
                PlaylistManager.saveMobileCredentials(this@PhoneLoginActivity, "xtream", client.baseUrl, user, pass)
                openMain()
            }.onFailure { t ->
                busy(false)
                Toast.makeText(this@PhoneLoginActivity, t.message ?: translate("login_failed"), Toast.LENGTH_LONG).show()
            }
        }
    }

    // A scheme-less URL is assumed to be plain http. Anything already carrying http:// or https://
    // (case-sensitive match) is left untouched.
    private fun normalizeUrl(raw: String): String =
        if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing main screen in the task, and
     * finish() removes this one.
     */
    private fun openMain() {
        Toast.makeText(this, translate("login_success"), Toast.LENGTH_SHORT).show()
        // Carry a pair code, if one was passed in, on to the main screen.
        val pair = intent.getStringExtra("pair_code")
        val next = Intent(this, PhoneMainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (!pair.isNullOrBlank()) putExtra("pair_code", pair)
        }
        startActivity(next); finish()
    }

    /**
     * Disables the two buttons that start account work and shows the progress bar. Every failure
     * path in this class calls busy(false) before its toast.
     */
    private fun busy(v: Boolean) { btnPrimary.isEnabled = !v; btnGoogle.isEnabled = !v; pb.isVisible = v }

    /**
     * The static handlers take the activity as a parameter so the listener dispatchers can reach
     * its private members through them.
     */
    companion object {
        private const val GOOGLE_WEB_CLIENT_ID =
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
        const val TERMS_URL = "https://streambox.example/terms"
        const val PRIVACY_URL = "https://streambox.example/privacy"

        // Click handlers the dispatchers (LoginClickListener, LoginSettingsClickListener,
        // ActionClickListener, PhoneMultiClickListener, PreferenceDialogClickListener) call.
        @JvmStatic fun onSubmitClick(activity: PhoneLoginActivity, view: View) = activity.submit()
        @JvmStatic fun onGoogleClick(activity: PhoneLoginActivity, view: View) = activity.googleSignIn()
        @JvmStatic fun openForgotPassword(activity: PhoneLoginActivity, view: View) = activity.showForgotPasswordDialog()

        /**
         * SIGN_IN becomes SIGN_UP and every other mode becomes SIGN_IN; the link that triggers
         * this is hidden in manual modes.
         */
        @JvmStatic fun toggleSignMode(activity: PhoneLoginActivity, view: View) =
            activity.setMode(if (activity.mode == Mode.SIGN_IN) Mode.SIGN_UP else Mode.SIGN_IN)

        /**
         * Leaving manual mode always lands on SIGN_IN, and entering it always opens the Xtream
         * tab.
         */
        @JvmStatic fun toggleManualMode(activity: PhoneLoginActivity, view: View) =
            activity.setMode(if (activity.manual) Mode.SIGN_IN else Mode.XTREAM)

        /**
         * Tapping the tab that is already selected does nothing, so setMode does not clear the
         * inline errors.
         */
        @JvmStatic fun selectTab(activity: PhoneLoginActivity, m: Mode, view: View) {
            if (activity.mode != m) activity.setMode(m)
        }

        /** The account's playlist picker: the chosen entry becomes the active playlist. */
        @JvmStatic fun onPlaylistChosen(activity: PhoneLoginActivity, playlists: List<PlaylistData>, dialog: DialogInterface, which: Int) =
            activity.usePlaylist(playlists[which])

        @JvmStatic fun dismissForgotDialog(dialog: AlertDialog, view: View) = dialog.dismiss()

        /**
         * Checks and lowercases the dialog's email, then calls forgotPassword on IO with the
         * current language. Success dismisses the dialog; failure re-enables Send, hides progress
         * and shows a generic connection error whatever the failure's message.
         */
        @JvmStatic fun sendResetEmail(til: TextInputLayout, activity: PhoneLoginActivity, btnSend: MaterialButton, pb: ProgressBar, dialog: AlertDialog, view: View) {
            val email = til.editText?.text.toString().trim().lowercase()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                til.error = activity.translate("invalid_email")
                return
            }
            til.error = null
            btnSend.isEnabled = false
            pb.isVisible = true
            // The language is read on the main thread before the coroutine starts.
            val lang = I18n.getLang(activity)
            activity.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    try { activity.api.forgotPassword(email, lang) } catch (e: Exception) { Result.failure(e) }
                }
                // Skips touching the dialog and toasts if the activity is finishing by the time
                // the call returns.
                if (activity.isFinishing) return@launch
                result.onSuccess {
                    dialog.dismiss()
                    Toast.makeText(activity, activity.translate("reset_link_sent"), Toast.LENGTH_LONG).show()
                }.onFailure {
                    btnSend.isEnabled = true
                    pb.isVisible = false
                    Toast.makeText(activity, activity.translate("connection_error"), Toast.LENGTH_LONG).show()
                }
            }
        }

        /** A playlist's picker label: its name if set, else the URL's host (or the URL itself) tagged with the
         *  playlist type and, for Xtream, the username. */
        fun playlistLabel(p: PlaylistData): String {
            // A non-blank name wins, and a null or blank name falls through to the URL.
            p.name?.takeIf { it.isNotBlank() }?.let { return it }
            // Uses the URL's host when it has one, otherwise the raw URL, otherwise an empty
            // string.
            val src = runCatching { Uri.parse(p.url).host }.getOrNull()
                ?: p.url.orEmpty()
            // Any type other than m3u is labelled Xtream, and only that branch adds a non-empty
            // username in parentheses: host h with username u yields "Xtream • h (u)".
            return if (p.type == "m3u") "M3U • $src" else "Xtream • $src" + (p.username?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty())
        }
    }
}
