package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.brivetor.player.R
import com.brivetor.player.data.I18n
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.monetize.Billing

/**
 * Premium subscription plans, built in code as PhoneTipActivity is: personal or family tab,
 * monthly or yearly card, and build() redraws it from the selection and Billing's prices. The buy
 * button purchases [selectedPlan] through [Billing.buy]; the screen closes once premium.
 */
class PhonePaywallActivity : AppCompatActivity() {

    private val gold = 0xFFF59E0B.toInt()
    private var family = false
    private var yearly = true
    private lateinit var content: LinearLayout
    private val billingListener: () -> Unit = { if (Billing.isPremium(this)) finish() else build() }

    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    /** The product the buy button purchases, from the chosen tab and plan card. */
    val selectedPlan: String
        get() = when {
            family && yearly -> Billing.FAMILY_YEARLY
            family -> Billing.FAMILY_MONTHLY
            yearly -> Billing.YEARLY
            else -> Billing.MONTHLY
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)
        if (Billing.isPremium(this)) { finish(); return }

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 56.dp(), 20.dp(), 28.dp())
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF0A0A0F.toInt())
            addView(ScrollView(this@PhonePaywallActivity).apply { addView(content) })
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            contentDescription = I18n.t(this@PhonePaywallActivity, "cancel")
            setPadding(10.dp(), 10.dp(), 10.dp(), 10.dp())
            setOnClickListener(PaywallClickListener(this@PhonePaywallActivity, 2))
            layoutParams = FrameLayout.LayoutParams(44.dp(), 44.dp(), Gravity.TOP or Gravity.END)
                .apply { setMargins(0, 8.dp(), 8.dp(), 0) }
        })
        setContentView(root)

        // Connects the store (or reconnects it), which loads prices and notifies the listener.
        Billing.init(this)
        Billing.addListener(billingListener)
        build()
    }

    override fun onDestroy() { Billing.removeListener(billingListener); super.onDestroy() }

    private fun build() {
        content.removeAllViews()
        content.addView(label(I18n.t(this, "paywall_title"), 24f, Color.WHITE, bold = true))
        content.addView(label(I18n.t(this, "paywall_subtitle"), 14f, 0xFF9CA3AF.toInt()).apply {
            setPadding(8.dp(), 6.dp(), 8.dp(), 20.dp())
        })

        // Tabs: personal or family plans.
        content.addView(LinearLayout(this).apply {
            for ((key, fam) in listOf("paywall_personal" to false, "paywall_family" to true)) {
                val select: () -> Unit = { family = fam; build() }
                addView(label(I18n.t(context, key), 15f, if (fam == family) Color.BLACK else Color.WHITE, bold = true).apply {
                    tag = key
                    setPadding(0, 10.dp(), 0, 10.dp())
                    background = round(if (fam == family) gold else 0xFF141419.toInt(), 20)
                    // Lead: CallbackClickListener(select, 2) once that dispatcher compiles.
                    setOnClickListener { onTabClick(select, it) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 6.dp() })
            }
        })

        val monthly = if (family) Billing.FAMILY_MONTHLY else Billing.MONTHLY
        val annual = if (family) Billing.FAMILY_YEARLY else Billing.YEARLY
        // Yearly savings against twelve monthly payments, shown only when both prices are loaded.
        val m = Billing.priceMicros(monthly)
        val y = Billing.priceMicros(annual)
        val save = if (m != null && y != null && m > 0) (100 - y * 100 / (m * 12)).toInt() else 0
        planCard(annual, "paywall_yearly", false,
            if (save > 0) I18n.t(this, "paywall_save").replace("{n}", save.toString()) else null)
        planCard(monthly, "paywall_monthly", true, null)

        // No price for the chosen plan: the store answered nothing (or not yet).
        if (Billing.price(selectedPlan) == null) {
            content.addView(label(I18n.t(this, "store_unavailable"), 13f, 0xFFF87171.toInt()).apply {
                setPadding(0, 12.dp(), 0, 0)
            })
        }

        content.addView(label(I18n.t(this, "paywall_subscribe"), 16f, Color.BLACK, bold = true).apply {
            tag = "buy"
            background = round(gold, 26)
            setOnClickListener(PaywallClickListener(this@PhonePaywallActivity, 0))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp()).apply { topMargin = 20.dp() })
        content.addView(label(I18n.t(this, "paywall_restore"), 14f, gold).apply {
            tag = "restore"
            setPadding(0, 14.dp(), 0, 14.dp())
            setOnClickListener(PaywallClickListener(this@PhonePaywallActivity, 1))
        })

        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            for ((key, url) in listOf("terms_of_use" to PhoneLoginActivity.TERMS_URL,
                                      "privacy_policy" to PhoneLoginActivity.PRIVACY_URL)) {
                addView(label(I18n.t(context, key), 12f, 0xFF9CA3AF.toInt()).apply {
                    tag = url
                    setPadding(12.dp(), 4.dp(), 12.dp(), 4.dp())
                    // Lead: PhoneMultiClickListener(this@PhonePaywallActivity, 10, url) once it compiles.
                    setOnClickListener { onLinkClick(this@PhonePaywallActivity, url, it) }
                })
            }
        })
    }

    /** One plan card; its tag is the product it stands for. */
    private fun planCard(plan: String, titleKey: String, monthly: Boolean, badge: String?) {
        val sel = plan == selectedPlan
        val select: () -> Unit = { yearly = !monthly; build() }
        content.addView(LinearLayout(this).apply {
            tag = plan
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16.dp(), 14.dp(), 16.dp(), 14.dp())
            background = round(if (sel) 0x22F59E0B else 0xFF141419.toInt(), 14).apply {
                setStroke(if (sel) 2.dp() else 1.dp(), if (sel) gold else 0xFF2A2A35.toInt())
            }
            // Lead: CallbackClickListener(select, 3) once that dispatcher compiles.
            setOnClickListener { onPlanCardClick(select, it) }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(I18n.t(context, titleKey), 16f, Color.WHITE, bold = true, center = false))
                if (badge != null) addView(label(badge, 12f, gold, center = false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(label(Billing.price(plan) ?: "—", 16f, if (sel) gold else Color.WHITE, bold = true))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12.dp() })
    }

    private fun label(text: String, size: Float, color: Int, bold: Boolean = false, center: Boolean = true) =
        TextView(this).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (center) gravity = Gravity.CENTER
        }

    private fun round(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = radiusDp.dp().toFloat()
    }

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
