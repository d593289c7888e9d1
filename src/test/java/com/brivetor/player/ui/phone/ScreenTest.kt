/*
 * Shared base for Robolectric screen tests. One StandInServers instance serves each test class: it
 * starts before the class's first test and stops after its last. Around every test, cleanSession
 * calls pointApp and then empties the process-wide stores, and clearStores empties them again
 * afterwards. Tests launch activities, sign in through PlaylistManager and poll with waitUntil,
 * then read toasts, dialogs and started intents from Robolectric's shadows.
 */
package com.brivetor.player.ui.phone

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.SecurePrefs
import com.brivetor.stubs.StandInServers
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the screen tests share: the stand-in servers behind the app, a clean session, waiting for the screens. */
abstract class ScreenTest {

    companion object {
        /**
         * lateinit, so reading it before startServers has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var servers: StandInServers

        @BeforeClass @JvmStatic
        fun startServers() { servers = StandInServers.start(0, 0, 0) }

        @AfterClass @JvmStatic
        fun stopServers() = servers.stop()
    }

    /**
     * These are getters, not stored values, so each access reads the current application and the
     * servers' current panel URL.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val panel: String get() = servers.panelUrl()

    @Before
    fun cleanSession() {
        servers.pointApp()
        clearStores()
    }

    /** The stores are process-wide objects, so each test starts, and leaves, logged out. */
    @After
    fun clearStores() {
        PlaylistManager.clear(app)
        SecurePrefs.parental(app).edit().clear().commit()
        ParentalControl.setUnlocked(false)
    }

    /**
     * Saves credentials of kind "xtream" against the panel URL, so the next launch starts with a
     * session.
     */
    protected fun signIn(user: String = "alice", pass: String = "alice123") =
        PlaylistManager.saveMobileCredentials(app, "xtream", panel, user, pass)

    /**
     * The type is reified so that A's class is known at run time. With no intent, one aimed at A
     * is built, and setup() takes the activity through create, start and resume before returning
     * it.
     */
    protected inline fun <reified A : Activity> launch(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent ?: Intent(app, A::class.java)).setup().get()

    /** Runs the main looper until [cond] holds; work on Dispatchers.IO finishes meanwhile. */
    protected fun waitUntil(what: String, cond: () -> Boolean) {
        // The deadline is 15 seconds. The check runs after each idle, so a condition that already
        // holds returns on the first pass without sleeping.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            // The 20 ms pause lets background threads progress before the looper is idled again.
            Thread.sleep(20)
        }
    }

    protected fun t(key: String) = I18n.t(app, key)
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()
    protected fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
    /**
     * Robolectric removes the intent it returns, so a second call gives the next started intent or
     * null.
     */
    protected fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    protected fun Intent?.target(): String? = this?.component?.className

    /** The laid-out cell at [i] of a list. */
    protected fun RecyclerView.cell(i: Int): View {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // An exact 1080 by 1920 pass makes the list bind and place its children. A position
        // outside that area has no holder, and the !! then throws.
        measure(spec(1080), spec(1920))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Every view under [root], depth first. */
    protected fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
