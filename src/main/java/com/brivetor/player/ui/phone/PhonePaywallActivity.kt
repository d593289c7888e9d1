package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.brivetor.player.data.I18n
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.monetize.Billing

/**
 * Premium subscription plans. Personal or family tab, monthly or yearly card; the buy button
 * purchases [selectedPlan] through [Billing.buy].
 */
class PhonePaywallActivity : AppCompatActivity() {

    private var family = false
    private var yearly = true

    /** The product the buy button purchases, from the chosen tab and plan card. */
    val selectedPlan: String
        get() = when {
            family && yearly -> Billing.FAMILY_YEARLY
            family -> Billing.FAMILY_MONTHLY
            yearly -> Billing.YEARLY
            else -> Billing.MONTHLY
        }

    private fun build() {}

    /** A subscription is tied to the account, so buying needs one signed in first. */
    private fun showLoginFirst() {
        AlertDialog.Builder(this)
            .setTitle(I18n.t(this, "paywall_login_title"))
            .setMessage(I18n.t(this, "paywall_login_msg"))
            // Lead: DialogButtonListener(this, 1) once that dispatcher compiles.
            .setPositiveButton(I18n.t(this, "paywall_login")) { d, w -> onLoginDialogClick(this, d, w) }
            .setNegativeButton(I18n.t(this, "cancel"), null)
            .show()
    }

    companion object {
        @JvmStatic
        fun onBuyClick(activity: PhonePaywallActivity, view: View) {
            if (PlaylistManager.getRefreshToken(activity).isEmpty()) { activity.showLoginFirst(); return }
            // False means the purchase screen couldn't open (no store or no product details yet).
            if (!Billing.buy(activity, activity.selectedPlan)) {
                Toast.makeText(activity, I18n.t(activity, "store_unavailable"), Toast.LENGTH_SHORT).show()
            }
        }

        /** Coverage arrives through the Billing listener, which closes the screen once premium. */
        @JvmStatic
        fun onRestoreClick(activity: PhonePaywallActivity, view: View) {
            Billing.restore(activity)
            Toast.makeText(activity, I18n.t(activity, "paywall_restoring"), Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onCloseClick(activity: PhonePaywallActivity, view: View) = activity.finish()

        /** A tab's own selection action. */
        @JvmStatic
        fun onTabClick(select: () -> Unit, view: View) = select()

        /** A plan card's own selection action. */
        @JvmStatic
        fun onPlanCardClick(select: () -> Unit, view: View) = select()

        @JvmStatic
        fun onLinkClick(activity: PhonePaywallActivity, url: String, view: View) {
            // If no app can open the link, the tap does nothing.
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
        }

        @JvmStatic
        fun onLoginDialogClick(activity: PhonePaywallActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
        }
    }
}
