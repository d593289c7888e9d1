/*
 * Shows a bottom sheet that collects a playlist's name, URL and optional Xtream login, then checks
 * it with its server and stores it. show() builds the views and hands them to tab listeners and a
 * save listener, which share one Ref.BooleanRef holding the selected type. The tab handlers go
 * through setType, which flips that flag and restyles the form. onSubmitClick reads the flag at
 * click time, validates, runs the server check on Dispatchers.IO, then updates PlaylistManager
 * before pushing the change to AccountSync in the background.
 */
package com.brivetor.player.ui.phone

import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.R
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.I18n
import com.brivetor.player.data.M3UParser
import com.brivetor.player.data.PlaylistData
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.XtreamClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add (data == null) or edit (data given) a playlist inside a BottomSheetDialog. M3U links that
 * carry Xtream credentials are saved as Xtream playlists when the server accepts them — see
 * [M3UParser.parseXtreamFromM3uUrl].
 */
object PlaylistSheet {

    fun show(activity: AppCompatActivity, data: PlaylistData? = null, onSaved: () -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.sheet_add_playlist, null)
        dialog.setContentView(view)
        (view.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
        // Opening expanded with skipCollapsed set means the sheet shows all fields at once and
        // hiding it never stops at a collapsed height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        // SOFT_INPUT_ADJUST_RESIZE lets the keyboard resize the dialog instead of panning it.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Local shorthand so each label lookup goes through I18n with this activity.
        fun showT(key: String): String = I18n.t(activity, key)

        val tilName = view.findViewById<TextInputLayout>(R.id.tilSheetName)
        val tilUrl = view.findViewById<TextInputLayout>(R.id.tilSheetUrl)
        val tilUser = view.findViewById<TextInputLayout>(R.id.tilSheetUser)
        val tilPass = view.findViewById<TextInputLayout>(R.id.tilSheetPass)
        // Clear a field's error as soon as it is edited.
        for (til in listOf(tilName, tilUrl, tilUser, tilPass)) {
            til.editText?.doAfterTextChanged {
                if (til.error != null) til.error = null
            }
        }
        val tabXtream = view.findViewById<TextView>(R.id.tabSheetXtream)
        val tabM3U = view.findViewById<TextView>(R.id.tabSheetM3u)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnSheetSave)
        val pb = view.findViewById<ProgressBar>(R.id.pbSheet)

        view.findViewById<TextView>(R.id.sheetTitle).text =
            showT(if (data == null) "add_playlist_title" else "edit_playlist_title")
        tilName.hint = showT("playlist_name")
        tilUser.hint = showT("username")
        tilPass.hint = showT("password")
        btnSave.text = showT("save")

        // A mutable box shared by all three listeners: the tabs write it and save reads it, so a
        // save always uses the tab selected at that moment. Adding a playlist (data null) starts
        // on Xtream, because null == "m3u" is false.
        val isM3U = Ref.BooleanRef().apply { element = data?.type == "m3u" }
        tabXtream.setOnClickListener(PlaylistActionClick(isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity, 0))
        tabM3U.setOnClickListener(PlaylistActionClick(isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity, 1))
        // Applies the starting tab before any click, so the hints, field visibility and tab
        // colours match the stored type.
        setType(isM3U.element, isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity)

        if (data != null) {
            tilName.editText?.setText(data.name ?: "")
            tilUrl.editText?.setText(data.url ?: "")
            tilUser.editText?.setText(data.username ?: "")
            // The stored password is never put into the field, only hinted by dots; onSubmitClick
            // falls back to data.password when the field stays empty.
            if (!data.password.isNullOrEmpty()) {
                tilPass.placeholderText = "••••••••"
            }
        }

        // The original data goes to the save listener so it can tell an edit from an add and find
        // the entry to replace.
        btnSave.setOnClickListener(PlaylistSubmitClick(tilName, tilUrl, tilPass, isM3U, tilUser, btnSave, pb, activity, data, dialog, onSaved))

        dialog.show()
    }

    /** The Xtream tab (PlaylistActionClick mode 0). */
    @JvmStatic fun onXtreamTabClick(isM3U: Ref.BooleanRef, tilUrl: TextInputLayout, tilUser: TextInputLayout, tilPass: TextInputLayout,
                                     tabXtream: TextView, tabM3U: TextView, activity: AppCompatActivity, view: View) =
        setType(false, isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity)

    /** The M3U tab (PlaylistActionClick's other modes). */
    @JvmStatic fun onM3uTabClick(isM3U: Ref.BooleanRef, tilUrl: TextInputLayout, tilUser: TextInputLayout, tilPass: TextInputLayout,
                                 tabXtream: TextView, tabM3U: TextView, activity: AppCompatActivity, view: View) =
        setType(true, isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity)

    private fun setType(m3u: Boolean, isM3U: Ref.BooleanRef, tilUrl: TextInputLayout, tilUser: TextInputLayout, tilPass: TextInputLayout,
                        tabXtream: TextView, tabM3U: TextView, activity: AppCompatActivity) {
        // Only this line changes the shared flag; the rest only restyles the form.
        isM3U.element = m3u
        tilUrl.hint =
            if (m3u) "M3U URL (http://...)" else I18n.t(activity, "server_url_hint")
        // The M3U tab hides the login fields entirely (GONE, not INVISIBLE), so they take no
        // space.
        tilUser.visibility = if (m3u) View.GONE else View.VISIBLE
        tilPass.visibility = tilUser.visibility
        // Each tab is paired with whether it is selected: the selected one gets the active
        // background and amber text, the other the search background and grey text.
        for ((tab, active) in listOf(tabXtream to !m3u, tabM3U to m3u)) {
            tab.setBackgroundResource(if (active) R.drawable.bg_category_active else R.drawable.bg_search_view)
            tab.setTextColor(if (active) 0xFFF59E0B.toInt() else 0xFF9CA3AF.toInt())
        }
    }

    /** Save (PlaylistSubmitClick): checks the playlist with its server, then stores and syncs it. */
    @JvmStatic fun onSubmitClick(tilName: TextInputLayout, tilUrl: TextInputLayout, tilPass: TextInputLayout, isM3U: Ref.BooleanRef,
                                 tilUser: TextInputLayout, btnSave: MaterialButton, pb: ProgressBar, activity: AppCompatActivity,
                                 data: PlaylistData?, dialog: BottomSheetDialog, onSaved: () -> Unit, view: View) {
        val url = tilUrl.editText?.text.toString().trim()
        val username = tilUser.editText?.text.toString().trim()
        // Leaving the field blank while editing keeps the saved password; for a new playlist it
        // becomes an empty string.
        val password = tilPass.editText?.text.toString().trim().ifEmpty { data?.password ?: "" }
        // Errors of an earlier save (or of a field the other tab hides) are checked anew.
        tilUrl.error = null
        tilUser.error = null
        // Both checks run before returning, so a missing URL and a missing username are shown
        // together. No password is required on either tab.
        if (url.isEmpty()) {
            tilUrl.error = I18n.t(activity, "field_required")
        }
        if (!isM3U.element && username.isEmpty()) {
            tilUser.error = I18n.t(activity, "field_required")
        }
        if (tilUrl.error != null || tilUser.error != null) {
            return
        }
        val normalizedUrl = if (!url.startsWith("http://") && !url.startsWith("https://"))
            "http://$url" else url
        val typedName = tilName.editText?.text.toString().trim()
        // A blank name is stored as null rather than an empty string.
        val customName: String? = typedName.ifEmpty { null }
        // Only M3U links are examined; the result is used below as server, username and password,
        // in that order.
        val autoXtream = if (isM3U.element) M3UParser.parseXtreamFromM3uUrl(normalizedUrl) else null

        var newData = PlaylistData(
            type = if (isM3U.element) "m3u" else "xtream",
            url = normalizedUrl,
            username = if (!isM3U.element) username else null,
            password = if (!isM3U.element) password else null,
            name = customName,
        )

        // Disabling save until the check finishes stops a second tap from starting a parallel
        // save.
        btnSave.isEnabled = false
        pb.visibility = View.VISIBLE
        activity.lifecycleScope.launch {
            // An edit that only renames the playlist is saved without contacting the server.
            val check = if (data != null &&
                data.copy(name = newData.name) == newData &&
                autoXtream == null
            ) {
                Result.success(Unit)
            } else {
                // Every branch yields a Result<Unit>, and newData is reassigned inside the
                // branches, so the stored URL is the one the server actually answered on.
                withContext(Dispatchers.IO) {
                    if (!isM3U.element) {
                        val client = XtreamClient(activity, normalizedUrl, username, password)
                        // On success the typed URL is replaced by the client's baseUrl.
                        client.authenticate().map {
                            newData = newData.copy(url = client.baseUrl)
                        }
                    } else if (autoXtream == null) {
                        // lastResolvedUrl is read from M3UParser right after the fetch; if it is
                        // null the normalized URL is kept.
                        M3UParser.fetch(normalizedUrl).map {
                            newData = newData.copy(url = M3UParser.lastResolvedUrl ?: normalizedUrl)
                        }
                    } else {
                        val xtreamClient = XtreamClient(
                            activity, autoXtream.first, autoXtream.second, autoXtream.third,
                        )
                        // If the embedded credentials log in, the playlist is stored as Xtream
                        // with the custom name. Otherwise the same link is fetched as a plain M3U
                        // and stays typed "m3u".
                        if (xtreamClient.authenticate().isSuccess) {
                            newData = PlaylistData(
                                type = "xtream",
                                url = xtreamClient.baseUrl,
                                username = autoXtream.second,
                                password = autoXtream.third,
                                name = customName,
                            )
                            Result.success(Unit)
                        } else {
                            M3UParser.fetch(normalizedUrl).map {
                                newData = newData.copy(url = M3UParser.lastResolvedUrl ?: normalizedUrl)
                            }
                        }
                    }
                }
            }
            // A finishing activity skips the view updates and saves nothing at all.
            if (activity.isFinishing) return@launch
            btnSave.isEnabled = true
            pb.visibility = View.GONE
            val error = check.exceptionOrNull()
            if (error != null) {
                // The failure is shown on the URL field, with a localized fallback when the
                // exception carries no message.
                tilUrl.error = error.message ?: I18n.t(activity, "playlist_load_failed")
                return@launch
            }
            val app = activity.applicationContext
            val wasActive = PlaylistManager.activePlaylist(activity)?.let { PlaylistManager.keyOf(it) }
            // The old entry is only removed when its key differs from the new one; an edit that
            // keeps the key just re-adds newData.
            val oldData = data?.takeIf { PlaylistManager.keyOf(it) != PlaylistManager.keyOf(newData) }
            // The saved playlist becomes active when nothing was active or when the edited
            // playlist was the active one. That comes first: the saved list always holds the
            // active playlist, so the old entry only goes once it is no longer active.
            if (wasActive == null || wasActive == data?.let { PlaylistManager.keyOf(it) }) {
                PlaylistManager.use(activity, newData)
            }
            if (oldData != null) PlaylistManager.removePlaylist(activity, oldData)
            PlaylistManager.addPlaylist(activity, newData)
            // Sync runs in its own coroutine with the application context, so the dialog closes
            // without waiting. Deleting the old entry comes before pushing the new one.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                if (oldData != null) AccountSync.delete(app, oldData)
                AccountSync.push(app, newData)
            }
            Toast.makeText(activity, I18n.t(activity, "playlist_saved"), Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            // Runs after dismissal so the caller can refresh its list from the updated
            // PlaylistManager.
            onSaved()
        }
    }
}
