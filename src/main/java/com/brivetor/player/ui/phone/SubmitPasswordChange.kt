/*
 * Sends a password change through ApiService on IO using the access token, then restores the
 * submit button and progress bar and reports the outcome via the dialog, its current-password
 * field or a toast.
 */
package com.brivetor.player.ui.phone

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.data.ApiService
import com.brivetor.player.data.I18n
import com.brivetor.player.data.PlaylistManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits a password-change request and handles success or error. */
internal suspend fun PhoneSettingsActivity.submitPasswordChange(
    btnSubmit: MaterialButton,
    pb: ProgressBar,
    currentPass: String,
    newPass: String,
    dialog: AlertDialog,
    tilCurrent: TextInputLayout,
) {
    val token = fetchAccessToken()
    // Without a token no request is sent; the controls are restored and a login prompt is shown.
    if (token.isNullOrEmpty()) {
        btnSubmit.isEnabled = true
        pb.visibility = View.GONE
        Toast.makeText(this, I18n.t(this, "login_required_title"), Toast.LENGTH_SHORT).show()
        return
    }
    val lang = I18n.getLang(this)
    val result = withContext(Dispatchers.IO) { ApiService().changePassword(token, currentPass, newPass, lang) }
    // Stops if the activity closed during the request, leaving its views untouched.
    if (isFinishing || isDestroyed) return
    btnSubmit.isEnabled = true
    pb.visibility = View.GONE
    result.onSuccess { tokens ->
        dialog.dismiss()
        // Keeps the stored refresh token unless a non-empty one is returned.
        if (!tokens.refreshToken.isNullOrEmpty())
            PlaylistManager.saveRefreshToken(this, tokens.refreshToken)
        Toast.makeText(this, I18n.t(this, "password_changed"), Toast.LENGTH_LONG).show()
    }
    result.onFailure { error ->
        val msg = error.message ?: I18n.t(this, "unknown_error")
        // Credential errors, such as "Invalid password", go to the current-password field; other
        // messages become a toast and the dialog stays open.
        if (msg.contains("Current password", ignoreCase = true) || msg.contains("invalid", ignoreCase = true))
            tilCurrent.error = I18n.t(this, "invalid_credentials")
        else
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
