/*
 * Drives the phone start and login screens against the servers set up by ScreenTest. Each test
 * launches an activity, fills its fields through TextInputLayout or EditText ids and clicks. It
 * then waits on the main looper until a dialog, a toast, a re-enabled button or a started intent
 * shows the outcome. Assertions afterwards read the saved session back from PlaylistManager.
 */
package com.brivetor.player.ui.phone

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivetor.player.R
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.ui.tv.TvWebActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : ScreenTest() {

    /**
     * Writes into the EditText inside a TextInputLayout; the !! fails at once if the layout has
     * none.
     */
    private fun PhoneLoginActivity.type(id: Int, text: String) =
        findViewById<TextInputLayout>(id).editText!!.setText(text)

    private fun PhoneLoginActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test
    fun startRoutesTvPhoneWithoutSessionAndPhoneWithSession() {
        val uiMode = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // In television mode, the start screen hands over to TvWebActivity and finishes itself.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val tv = launch<PhoneMainActivity>()
        assertEquals(TvWebActivity::class.java.name, started(tv).target())
        assertTrue(tv.isFinishing)

        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        // Without a session, the login screen is started, and the pair_code extra, here "4821", is
        // passed on to it.
        val pair = Intent(app, PhoneMainActivity::class.java).putExtra("pair_code", "4821")
        val loggedOut = launch<PhoneMainActivity>(pair)
        val login = started(loggedOut)!!
        assertEquals(PhoneLoginActivity::class.java.name, login.target())
        assertEquals("4821", login.getStringExtra("pair_code"))
        assertTrue(loggedOut.isFinishing)

        signIn()
        val main = launch<PhoneMainActivity>()
        assertFalse(main.isFinishing)
        // With a session saved by signIn, the dashboard stays open and fills its tile grid with at
        // least four tiles.
        assertTrue(main.findViewById<ViewGroup>(R.id.tileGrid).childCount >= 4)
    }

    @Test
    fun accountSignInSavesTheSessionAndUsesThePickedPlaylist() {
        val a = launch<PhoneLoginActivity>()
        // Mixed case and a trailing space are typed on purpose, because the stored email checked
        // at the end is lower-cased and trimmed.
        a.type(R.id.tilEmail, "Alice@Example.com ")
        a.type(R.id.tilAccountPassword, "alicepass")
        a.click(R.id.btnPrimary)
        // The account's playlists come back in a list dialog. Picking row 0 opens the dashboard
        // with that playlist active.
        waitUntil("playlist picker") { dialog() is AlertDialog && dialog()!!.isShowing }
        val list: ListView = (dialog() as AlertDialog).listView
        assertEquals("Alice Xtream", list.adapter.getItem(0))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)

        assertEquals(PhoneMainActivity::class.java.name, started(a).target())
        assertEquals("alice", PlaylistManager.activePlaylist(app)!!.username)
        // A non-empty refresh token shows that the account session itself was saved, not just the
        // playlist.
        assertTrue(PlaylistManager.getRefreshToken(app).isNotEmpty())
        assertEquals("alice@example.com", PlaylistManager.getAccountEmail(app))

        // A wrong password stays on the screen with the server's refusal.
        val b = launch<PhoneLoginActivity>()
        b.type(R.id.tilEmail, "alice@example.com")
        b.type(R.id.tilAccountPassword, "nope")
        b.click(R.id.btnPrimary)
        // The primary button becoming enabled again marks the end of the request. No started
        // intent means the screen stayed open.
        waitUntil("refusal") { b.findViewById<TextView>(R.id.btnPrimary).isEnabled }
        assertNull(started(b))
    }

    @Test
    fun signUpChecksThePasswordThenOpensTheDashboardWithoutPlaylist() {
        val a = launch<PhoneLoginActivity>()
        // The mode switch turns the form into sign-up, which shows in the primary button's label.
        a.click(R.id.tvModeSwitch)
        assertEquals(t("create_account"), a.findViewById<TextView>(R.id.btnPrimary).text.toString())
        a.type(R.id.tilEmail, "new.user@example.com")
        a.type(R.id.tilAccountPassword, "12345")
        a.click(R.id.btnPrimary)
        // Five characters are refused before any request, so the error is read without waiting.
        // The six characters entered next pass.
        assertEquals(t("password_min"), a.findViewById<TextInputLayout>(R.id.tilAccountPassword).error)

        a.type(R.id.tilAccountPassword, "123456")
        a.click(R.id.btnPrimary)
        waitUntil("dashboard") { started(a) != null }
        // A new account signs in with no playlist yet, so the dashboard opens with a hint toast
        // and no active playlist.
        assertTrue(ShadowToast.showedToast(t("signed_in_create_list_hint")))
        assertTrue(PlaylistManager.isMobileLoggedIn(app))
        assertNull(PlaylistManager.activePlaylist(app))
    }

    @Test
    fun forgotPasswordSendsTheResetLinkOrReportsTheFailure() {
        val a = launch<PhoneLoginActivity>()
        a.type(R.id.tilEmail, "nobody@example.com")
        a.click(R.id.tvForgotPassword)
        // The dialog fills its email field from the login form.
        val d = dialog()!!
        val email = d.findViewById<TextInputLayout>(R.id.tilForgotEmail).editText!!
        assertEquals("nobody@example.com", email.text.toString())
        d.findViewById<TextView>(R.id.btnForgotSend).performClick()
        // The first address ends in the connection_error toast, and the dialog stays open for
        // another try.
        waitUntil("failure") { toast() == t("connection_error") }
        assertTrue(d.isShowing)

        email.setText("alice@example.com")
        d.findViewById<TextView>(R.id.btnForgotSend).performClick()
        waitUntil("link sent") { toast() == t("reset_link_sent") }
        // A link that was sent closes the dialog.
        assertFalse(d.isShowing)
    }

    @Test
    fun xtreamAndM3uLoginsStoreThePlaylist() {
        val a = launch<PhoneLoginActivity>()
        a.click(R.id.tvManualSwitch)
        a.findViewById<EditText>(R.id.etUrl).setText(panel.removePrefix("http://"))
        a.findViewById<EditText>(R.id.etUsername).setText("mallory")
        a.findViewById<EditText>(R.id.etPassword).setText("guess")
        a.click(R.id.btnPrimary)
        // Wrong credentials show some toast and start nothing; the toast text is not checked.
        waitUntil("refusal") { toast() != null }
        assertNull(started(a))

        a.findViewById<EditText>(R.id.etUsername).setText("alice")
        a.findViewById<EditText>(R.id.etPassword).setText("alice123")
        a.click(R.id.btnPrimary)
        waitUntil("dashboard") { started(a) != null }
        assertEquals(panel, PlaylistManager.activePlaylist(app)!!.url)

        val b = launch<PhoneLoginActivity>()
        b.click(R.id.tvManualSwitch)
        // Child 1 of tabSwitcher is the tab whose field etM3uUrl is filled next.
        b.findViewById<ViewGroup>(R.id.tabSwitcher).getChildAt(1).performClick()
        b.findViewById<EditText>(R.id.etM3uUrl).setText("$panel/get.php?username=bob&password=bob456&type=m3u_plus")
        b.click(R.id.btnPrimary)
        waitUntil("dashboard") { started(b) != null }
        // A panel's get.php link is kept as that panel's Xtream login.
        assertEquals("bob", PlaylistManager.activePlaylist(app)!!.username)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheBrowser() {
        val a = launch<PhoneLoginActivity>()
        val tv = a.findViewById<TextView>(R.id.tvTermsText)
        val links = (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java)
        // Each span's onClick is followed by started, which takes that click's intent off the
        // queue. The list therefore pairs each link with its own action and address.
        val urls = links.map { it.onClick(tv); started(a)!! }.map { it.action to it.dataString }
        assertEquals(listOf(Intent.ACTION_VIEW to "https://streambox.example/terms",
            Intent.ACTION_VIEW to "https://streambox.example/privacy"), urls)
    }

    @Test
    fun googleSignInWithoutAProviderShowsTheFailure() {
        // This machine has no credential service, so androidx.credentials finds no provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val a = launch<PhoneLoginActivity>()
        // With no provider, the Google button ends in a toast, starts nothing and leaves the
        // primary button enabled.
        a.click(R.id.btnGoogle)
        waitUntil("failure toast") { toast() != null }
        assertNull(started(a))
        assertTrue(a.findViewById<TextView>(R.id.btnPrimary).isEnabled)
    }
}
