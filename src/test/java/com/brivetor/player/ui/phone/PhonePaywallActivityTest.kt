/*
 * Tests PhonePaywallActivity and the rule that opens it from PhoneMainActivity, with the Billing
 * singleton filled by hand because no store connects here. Prices are injected by building
 * ProductDetails from JSON through reflection and placing them in Billing's private products map.
 * The @After hook empties that map and the saved refresh token so that no test sees another's
 * state. The refresh token decides whether buying first asks the user to log in. Buttons and plan
 * cards are found by view tag, and selectedPlan is read directly to check which product is chosen.
 */
package com.brivetor.player.ui.phone

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.ProductDetails
import com.brivetor.player.data.I18n
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.monetize.Billing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** No Play Store runs here, so Billing answers unpaid and loads no prices. */
@RunWith(RobolectricTestRunner::class)
class PhonePaywallActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Test-only: product details as the store would answer them, put where Billing keeps them. */
    @Suppress("UNCHECKED_CAST")
    private fun products() = Billing::class.java.getDeclaredField("products")
        .apply { isAccessible = true }.get(Billing) as MutableMap<String, ProductDetails>

    private fun loadPrice(plan: String, micros: Long) {
        // Describes a subscription with one offer and one monthly pricing phase. priceAmountMicros
        // is the price times 1,000,000, so 29_990_000 is 29.99 USD.
        val json = """{"productId":"$plan","type":"subs","title":"$plan","name":"$plan","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"token","offerTags":[],
            "pricingPhases":[{"priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$$micros",
            "billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        // Builds the details from the JSON above through their String constructor, opened by
        // reflection like the field.
        products()[plan] = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
    }

    /** Billing and the credential store are singletons that outlive a test. */
    @After fun clear() { products().clear(); PlaylistManager.saveRefreshToken(app, null) }

    private fun paywall() = Robolectric.buildActivity(PhonePaywallActivity::class.java).setup().get()

    private fun PhonePaywallActivity.click(tag: String) =
        window.decorView.findViewWithTag<View>(tag).performClick()

    /**
     * Drains the activities started on the application in order and returns true at the first
     * paywall intent, or false once the queue is empty. Every intent it reads is consumed, so each
     * call sees only the launches since the previous call.
     */
    private fun startedPaywall(): Boolean {
        val shadow = shadowOf(app)
        while (true) {
            val next = shadow.nextStartedActivity ?: return false
            if (next.component?.className == PhonePaywallActivity::class.java.name) return true
        }
    }

    /** Not premium, yearly price loaded, 3rd launch, 2 days since last shown. */
    @Test
    fun dashboardOpensPaywallOnItsCadence() {
        PlaylistManager.saveRefreshToken(app, "rt")
        val prefs = app.getSharedPreferences("iptv_paywall", Context.MODE_PRIVATE)
        // Seeds one earlier launch, so the next two setups count as the 2nd and 3rd launches.
        prefs.edit().putInt("launches", 1).apply()
        loadPrice(Billing.YEARLY, 29_990_000)
        // 2nd launch: too early.
        val second = Robolectric.buildActivity(PhoneMainActivity::class.java).setup()
        assertFalse(startedPaywall())
        second.pause().stop().destroy()
        // 3rd launch: shown, then not again within 2 days.
        val third = Robolectric.buildActivity(PhoneMainActivity::class.java).setup()
        assertTrue(startedPaywall())
        // Resuming again within the 2-day gap does not reopen the paywall.
        third.pause().resume()
        assertFalse(startedPaywall())
        third.pause().stop().destroy()
        // Without a loaded yearly price there is nothing to offer.
        products().clear()
        // Setting shown_at to 0 removes the time gap, so only the missing yearly price keeps the
        // paywall closed.
        prefs.edit().putLong("shown_at", 0L).apply()
        Robolectric.buildActivity(PhoneMainActivity::class.java).setup()
        assertFalse(startedPaywall())
    }

    /** Opened as Settings opens it (plain intent): no store, so no prices and buying can't start. */
    @Test
    fun withoutStoreBuyShowsUnavailable() {
        PlaylistManager.saveRefreshToken(app, "rt")
        val act = paywall()
        val yearly = act.window.decorView.findViewWithTag<android.view.ViewGroup>(Billing.YEARLY)
        // Child 1 of the plan card holds the price. It shows a dash because no product was loaded.
        assertEquals("—", (yearly.getChildAt(1) as TextView).text)
        ShadowLooper.idleMainLooper()
        act.click("buy")
        assertEquals(I18n.t(act, "store_unavailable"), ShadowToast.getTextOfLatestToast())
        // No dialog opens because a refresh token is saved. In the next test, the missing token
        // brings up the login prompt instead.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(Billing.isPremium(act))
        // Covered later (test-only: as the account backend would report it): the paywall closes.
        Billing.setCovered(act, true)
        ShadowLooper.idleMainLooper()
        assertTrue(act.isFinishing)
    }

    @Test
    fun buyWithoutAccountAsksToLogInFirst() {
        // A null refresh token counts as signed out.
        PlaylistManager.saveRefreshToken(app, null)
        val act = paywall()
        act.click("buy")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(PhoneLoginActivity::class.java.name,
            shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test
    fun tabAndPlanCardChooseTheProduct() {
        loadPrice(Billing.FAMILY_MONTHLY, 4_990_000)
        loadPrice(Billing.FAMILY_YEARLY, 29_990_000)
        val act = paywall()
        // YEARLY is selected before any tap.
        assertEquals(Billing.YEARLY, act.selectedPlan)
        act.click("paywall_family")
        // Switching tab keeps the billing period and changes only the personal or family product.
        // Returning to personal from FAMILY_MONTHLY below gives MONTHLY.
        assertEquals(Billing.FAMILY_YEARLY, act.selectedPlan)
        // 29.99 a year against 12 x 4.99 a month.
        assertTrue(act.window.decorView.findViewsWithText("Save 50%").isNotEmpty())
        act.click(Billing.FAMILY_MONTHLY)
        assertEquals(Billing.FAMILY_MONTHLY, act.selectedPlan)
        act.click("paywall_personal")
        assertEquals(Billing.MONTHLY, act.selectedPlan)
    }

    /**
     * Collects into a new list the views that View.findViewsWithText matches by their text.
     */
    private fun View.findViewsWithText(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
}
