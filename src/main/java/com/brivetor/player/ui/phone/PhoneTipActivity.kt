/*
 * Builds a tip screen entirely in code: a scrolling column with a header, four selectable tip
 * rows, a send button showing the chosen price and a disclaimer, plus a close icon above it.
 * Tapping a row stores its index and rebuilds the whole column. The send button hands the chosen
 * option to Billing.buyTip and shows a toast when that returns false. Billing callbacks are
 * attached in onResume and cleared in onPause, so store updates rebuild the list only while the
 * screen is in front.
 */
package com.brivetor.player.ui.phone

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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

import androidx.appcompat.app.AppCompatActivity

import com.brivetor.player.R
import com.brivetor.player.data.I18n
import com.brivetor.player.monetize.Billing

class PhoneTipActivity : AppCompatActivity() {

    /**
     * Accent colour for the selected row's border and price text, and for the send button's fill.
     */
    private val gold        = 0xFFF59E0B.toInt()
    /**
     * Index into options, starting at 1 so the second row is preselected. It must stay within
     * 0..3, because build reads options[selectedIdx] directly.
     */
    private var selectedIdx = 1

    private lateinit var content: LinearLayout

    /**
     * id is the key for both Billing.tipPrice and Billing.buyTip. titleKey and descKey are
     * resolved through I18n. fallbackUsd is shown whenever Billing has no price for the id.
     */
    data class TipOption(
        val id: String,
        val emoji: String,
        val titleKey: String,
        val descKey: String,
        val fallbackUsd: String,
    )

    private val options = listOf(
        TipOption("tip_1",  "☕", "tip_coffee", "tip_coffee_desc", "$0.99"),
        TipOption("tip_5",  "🍕", "tip_pizza",  "tip_pizza_desc",  "$4.99"),
        TipOption("tip_10", "🚀", "tip_super",  "tip_super_desc",  "$9.99"),
        TipOption("tip_50", "👑", "tip_vip",    "tip_vip_desc",    "$49.99"),
    )

    private val density get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates the result; at density 2.75, 20.dp() is 55.0, which
     * gives 55 px.
     */
    private fun Int.dp() = (this * density).toInt()

    /**
     * Restyles by rebuilding every view rather than updating the old and new rows.
     */
    private fun onTipOptionClick(idx: Int) { selectedIdx = idx; build() }

    private fun onBuyTipClick(option: TipOption) {
        // A false result only shows a toast. Nothing else changes on screen.
        if (!Billing.buyTip(this, option.id)) {
            Toast.makeText(this, I18n.t(this, "store_unavailable"), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)

        // The column is created here but first filled in onResume, which always runs after
        // onCreate, so build never finds content uninitialised.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 56.dp(), 20.dp(), 28.dp())
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF0A0A0F.toInt())
            // Only the column scrolls. The close icon is added to the FrameLayout afterwards, so
            // it draws on top and stays fixed.
            addView(ScrollView(this@PhoneTipActivity).apply { addView(content) })
        }

        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            contentDescription = I18n.t(this@PhoneTipActivity, "cancel")
            setPadding(10.dp(), 10.dp(), 10.dp(), 10.dp())
            setOnClickListener(PhoneRouteClickListener(2, this@PhoneTipActivity))
            // Gives the icon a 44 dp square touch target pinned to the top-end corner, inset 8 dp.
            layoutParams = FrameLayout.LayoutParams(44.dp(), 44.dp(), Gravity.TOP or Gravity.END)
                .apply { setMargins(0, 8.dp(), 8.dp(), 0) }
        })

        setContentView(root)
    }

    /**
     * Clearing both callbacks stops Billing from rebuilding or toasting on an activity that is no
     * longer in front.
     */
    override fun onPause() { super.onPause(); Billing.onChange = null; Billing.onTip = null }

    override fun onResume() {
        super.onResume()
        // Callbacks are set before build, so a price arriving after this first pass triggers
        // another rebuild with the store price.
        Billing.init(this)
        Billing.onChange = { build() }
        Billing.onTip = {
            Toast.makeText(this, I18n.t(this, "tip_thanks"), Toast.LENGTH_LONG).show()
        }
        build()
    }

    private fun build() {
        // Every pass starts from an empty column. This keeps the rows, the highlight and the
        // button text consistent with selectedIdx and the current Billing prices.
        content.removeAllViews()

        // ── Encabezado ────────────────────────────────────────────────────
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(TextView(context).apply {
                text = "💛"; textSize = 44f; gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = I18n.t(context, "support_radatv")
                textSize = 24f; setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                setPadding(0, 6.dp(), 0, 0)
            })
            addView(TextView(context).apply {
                text = I18n.t(context, "tip_subtitle")
                textSize = 14f; setTextColor(0xFF9CA3AF.toInt())
                gravity = Gravity.CENTER; setPadding(8.dp(), 6.dp(), 8.dp(), 0)
            })
        })

        space(24)

        // ── Opciones ──────────────────────────────────────────────────────
        options.forEachIndexed { i, opt ->
            val sel = i == selectedIdx
            content.addView(LinearLayout(this@PhoneTipActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16.dp(), 14.dp(), 16.dp(), 14.dp())
                background = GradientDrawable().apply {
                    cornerRadius = 14.dp().toFloat()
                    // 0x22F59E0B fits in an Int, so it needs no toInt and gives a faint, mostly
                    // transparent gold. The opaque 0xFF… literals exceed Int.MAX_VALUE, are Longs,
                    // and need toInt().
                    setColor(if (sel) 0x22F59E0B
                             else 0xFF141419.toInt())
                    // A selected row gets a 2 dp gold border; the others get a 1 dp dark grey one.
                    setStroke(if (sel) 2.dp() else 1.dp(),
                              if (sel) gold
                              else 0xFF2A2A35.toInt())
                }
                isClickable = true
                // The row index is handed to the listener so a tap can report which option was
                // chosen.
                setOnClickListener(IndexedClickListener(this@PhoneTipActivity, i, 3))

                addView(TextView(context).apply {
                    text = opt.emoji; textSize = 28f; gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(44.dp(), 44.dp()).apply { marginEnd = 12.dp() })

                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = I18n.t(context, opt.titleKey)
                        textSize = 16f
                        setTextColor(if (sel) Color.WHITE else 0xFFE5E7EB.toInt())
                        setTypeface(typeface, Typeface.BOLD)
                    })
                    addView(TextView(context).apply {
                        text = I18n.t(context, opt.descKey)
                        textSize = 12f; setTextColor(0xFF9CA3AF.toInt())
                        setPadding(0, 2.dp(), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                // Uses the store's price when Billing has one, otherwise the fixed USD text.
                val price = Billing.tipPrice(opt.id) ?: opt.fallbackUsd
                addView(TextView(context).apply {
                    text = price; textSize = 15f
                    setTextColor(if (sel) gold else Color.WHITE)
                    setTypeface(typeface, Typeface.BOLD)
                    background = GradientDrawable().apply {
                        cornerRadius = 8.dp().toFloat()
                        setColor(if (sel) 0x33F59E0B
                                 else 0xFF1E1E28.toInt())
                    }
                    setPadding(10.dp(), 6.dp(), 10.dp(), 6.dp())
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                             ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = 8.dp() })
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = if (i == 0) 0 else 10.dp() })
        }

        space(28)

        // ── Botón enviar ──────────────────────────────────────────────────
        val sel     = options[selectedIdx]
        val price   = Billing.tipPrice(sel.id) ?: sel.fallbackUsd
        val sendTxt = I18n.t(this, "tip_button")

        content.addView(TextView(this).apply {
            text = "$sendTxt ($price)"; textSize = 16f
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            background = GradientDrawable().apply {
                setColor(gold); cornerRadius = 26.dp().toFloat()
            }
            isClickable = true
            // The option object is fixed at build time. Because each tap rebuilds the column, it
            // always matches the current selectedIdx.
            setOnClickListener(PhoneMultiClickListener(this@PhoneTipActivity, 7, sel))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp()))

        // ── Disclaimer ────────────────────────────────────────────────────
        content.addView(TextView(this).apply {
            text = I18n.t(context, "tip_disclaimer")
            textSize = 11f; setTextColor(0xFF6B7280.toInt())
            gravity = Gravity.CENTER; setPadding(12.dp(), 14.dp(), 12.dp(), 0)
        })
    }

    /**
     * Vertical spacer that is 1 px wide and h dp tall.
     */
    private fun space(h: Int) =
        content.addView(View(this), LinearLayout.LayoutParams(1, h.dp()))

    companion object {
        // Click handlers the dispatchers (IndexedClickListener, PhoneMultiClickListener,
        // PhoneRouteClickListener) call.
        @JvmStatic fun onTipOptionClick(activity: PhoneTipActivity, index: Int, view: View) = activity.onTipOptionClick(index)
        @JvmStatic fun onBuyTipClick(activity: PhoneTipActivity, option: TipOption, view: View) = activity.onBuyTipClick(option)
        // Closing simply finishes the activity. onPause then clears the Billing callbacks.
        @JvmStatic fun onCloseClick(activity: PhoneTipActivity, view: View) = activity.finish()
    }
}
