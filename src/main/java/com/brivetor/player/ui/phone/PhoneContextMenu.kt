/*
 * Shows a modal action menu for one channel, with a header holding its name and logo above one
 * clickable row per action. show() converts the Channel to a LibraryItem, picks toggle labels from
 * the current favorite and watch-later state, and builds Action entries whose run lambdas call
 * UserLibrary. handleClick runs an action, dismisses the dialog, then calls onChanged.
 */
package com.brivetor.player.ui.phone

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.ExternalPlayerManager
import com.brivetor.player.data.I18n
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.UserLibrary

object PhoneContextMenu {

    /**
     * A menu entry: its row label, plus the work to run against the library and the converted
     * item.
     */
    class Action(val label: String, val run: (UserLibrary, LibraryItem) -> Unit)

    /**
     * Converts dp to pixels, truncating: 12 dp at density 2.625 gives 31.5, stored as 31.
     */
    private fun dpInt(ctx: Context, dp: Int): Int =
        (dp * ctx.resources.displayMetrics.density).toInt()

    /**
     * Maps a Channel onto the LibraryItem that library calls act on; any type other than MOVIE or
     * SERIES is stored as "live".
     */
    private fun toLibraryItem(ch: Channel): LibraryItem = LibraryItem(
        id = ch.id,
        name = ch.name,
        logo = ch.logoUrl,
        url = ch.streamUrl,
        category = ch.category,
        streamType = when (ch.type) {
            ChannelType.MOVIE -> "movie"
            ChannelType.SERIES -> "series"
            else -> "live"
        },
    )

    fun show(context: Context, item: Channel, onChanged: () -> Unit) {
        // One UserLibrary and one LibraryItem are built per show() and shared by every action row.
        val lib = UserLibrary(context)
        val libItem = toLibraryItem(item)

        // Inflate the dialog layout
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_phone_context, null, false)
        val logo = view.findViewById<ImageView>(R.id.ctxLogo)
        val title = view.findViewById<TextView>(R.id.ctxTitle)
        val actions = view.findViewById<LinearLayout>(R.id.ctxActions)

        title.text = item.name
        // Live-style logos are fitted whole inside 12 dp of padding, while movie and series
        // artwork is cropped to fill the view.
        if (item.type != ChannelType.MOVIE && item.type != ChannelType.SERIES) {
            logo.scaleType = ImageView.ScaleType.FIT_CENTER
            val pad = dpInt(context, 12)
            logo.setPadding(pad, pad, pad, pad)
        } else {
            logo.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // A null or blank logo URL shows the placeholder directly; otherwise the same placeholder
        // covers loading and failure.
        if (!item.logoUrl.isNullOrBlank()) {
            logo.load(item.logoUrl) { crossfade(true); placeholder(R.drawable.ic_channel_placeholder); error(R.drawable.ic_channel_placeholder) }
        } else logo.setImageResource(R.drawable.ic_channel_placeholder)

        // Both states are read once here, so the toggle labels reflect the library as it was when
        // the menu opened.
        val isFav = lib.isFavorite(item.id)
        val isWl = lib.isWatchLater(item.id)
        val acts = mutableListOf<Action>()
        if (item.streamUrl.isNotBlank()) {
            acts += Action(I18n.t(context, "open_with_external_player")) { _, _ ->
                ExternalPlayerManager.launch(context, item.streamUrl, item.name)
            }
        }
        acts += Action(I18n.t(context, if (isFav) "remove_favorite" else "add_favorite")) { l, it -> l.toggleFavorite(it) }
        acts += Action(I18n.t(context, if (isWl) "remove_watch_later" else "add_watch_later")) { l, it -> l.toggleWatchLater(it) }
        // Delete clears the item by id from history, continue-watching, favorites and watch-later,
        // in that order.
        acts += Action(I18n.t(context, "delete")) { l, it ->
            l.removeFromHistory(it.id); l.removeFromContinueWatching(it.id)
            l.removeFavorite(it.id); l.removeWatchLater(it.id)
        }

        // Dialog shell
        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCanceledOnTouchOutside(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val density = context.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        // Build one clickable row per action
        acts.forEach { action ->
            val btn = TextView(context).apply {
                text = action.label
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                minHeight = dp(ROW_HEIGHT_DP)
                setPadding(dp(ROW_PADDING_H_DP), dp(ROW_PADDING_V_DP), dp(ROW_PADDING_H_DP), dp(ROW_PADDING_V_DP))
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_search_view)
                setOnClickListener(ActionClickListener(action, lib, libItem, dialog, onChanged))
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dp(ROW_MARGIN_DP); it.topMargin = dp(ROW_MARGIN_DP) }
            actions.addView(btn, lp)
        }

        dialog.show()

        // Size the dialog window
        val w = context.resources.displayMetrics.widthPixels
        dialog.window?.apply {
            // Width is 300 dp capped at screen width minus 32 dp: at density 2 on a 720 px screen,
            // min(600, 656) = 600 px; at density 1.5 on 480 px, min(450, 432) = 432 px.
            setLayout(minOf(dp(DIALOG_WIDTH_DP), w - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.6f)
        }
    }

    /** An action row's click (ActionClickListener). */
    @JvmStatic fun handleClick(action: Action, lib: UserLibrary, libItem: LibraryItem, dialog: Dialog, onChanged: () -> Unit, view: View) {
        // The action runs before the dialog closes, and onChanged fires last, so a caller
        // refreshing its views sees the updated library.
        action.run(lib, libItem)
        dialog.dismiss()
        onChanged()
    }

    private const val DIALOG_WIDTH_DP = 300
    private const val ROW_HEIGHT_DP = 46
    private const val ROW_PADDING_H_DP = 16
    private const val ROW_PADDING_V_DP = 10
    private const val ROW_MARGIN_DP = 2
}
