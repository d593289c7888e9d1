/*
 * Gates adult categories behind a four-digit PIN, with lockouts that grow longer after repeated
 * wrong entries. The hide flag, PIN, failure count and lock-until time are kept in the
 * SecurePrefs.parental preferences, while the unlock flag lives only in memory. verifyPin checks
 * the lockout, compares the PIN and then either resets or records failures; callers use
 * setUnlocked on success. shouldShowAdult combines the hide flag with that unlock flag.
 */
package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences

object ParentalControl {

    private const val KEY_HIDE = "iptv_adult_hide"

    private const val KEY_PIN = "iptv_parental_pin"

    private const val KEY_FAILS = "iptv_pin_fails"

    private const val KEY_LOCK_UNTIL = "iptv_pin_lock_until"

    private const val MAX_LOCK_MS = 15 * 60 * 1000L

    /**
     * Kept only in memory, so a process restart locks again; volatile so other threads see changes
     * at once.
     */
    @Volatile
    private var sessionUnlocked: Boolean = false

    /**
     * Matches 18 marked by brackets or a plus, such as "[18+]", "+18" or "18+", or a listed whole
     * keyword in any case ("XXX", "Adult").
     */
    private val ADULT_REGEX = Regex(
        "(?:[\\[\\(]\\s*\\+?\\s*18\\s*\\+?\\s*[\\]\\)]\\+?" +
            "|\\+?\\s*18\\s*\\+" +
            "|\\+\\s*18" +
            "|\\b(?:adult|yeti[sş]kin|xxx|erotik|erotic|porn|nsfw|sex)\\b)",
        RegexOption.IGNORE_CASE
    )

    private fun prefs(context: Context): SharedPreferences =
        SecurePrefs.parental(context)

    /**
     * Lockout by failure count: 1–4 fails give none, 5–7 one minute, 8–9 five minutes, and 10 or
     * more fifteen minutes.
     */
    internal fun lockoutDurationForFails(fails: Int): Long = when {
        fails >= 10 -> MAX_LOCK_MS
        fails >= 8 -> 5 * 60 * 1000L
        fails >= 5 -> 60 * 1000L
        else -> 0L
    }

    private fun resetLockout(context: Context) {
        prefs(context).edit()
            .remove(KEY_FAILS)
            .remove(KEY_LOCK_UNTIL)
            .apply()
    }

    private fun recordFailure(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = prefs(context)
        val newFails = (prefs.getInt(KEY_FAILS, 0).coerceAtLeast(0)) + 1
        val duration = lockoutDurationForFails(newFails)
        prefs.edit().apply {
            putInt(KEY_FAILS, newFails)
            if (duration > 0L) {
                putLong(KEY_LOCK_UNTIL, now + duration)
            }
        }.apply()
    }

    /**
     * Falls back to "0000" when no PIN has been stored.
     */
    fun getPin(context: Context): String =
        prefs(context).getString(KEY_PIN, null) ?: "0000"

    fun isAdultCategory(categoryName: String?): Boolean {
        if (categoryName.isNullOrEmpty()) return false
        return ADULT_REGEX.containsMatchIn(categoryName)
    }

    fun isAdultHidden(context: Context): Boolean =
        prefs(context).getString(KEY_HIDE, null) == "true"

    fun isUnlocked(): Boolean = sessionUnlocked

    fun lockoutRemainingMs(context: Context, now: Long = System.currentTimeMillis()): Long {
        val until = prefs(context).getLong(KEY_LOCK_UNTIL, 0L)
        if (until <= now) return 0L

        val raw = until - now
        // Clamps the wait to fifteen minutes, so a lock time stored far in the future never yields
        // a longer wait.
        return if (raw > MAX_LOCK_MS) MAX_LOCK_MS else raw
    }

    fun setAdultHidden(context: Context, hidden: Boolean) {
        prefs(context).edit().putString(KEY_HIDE, hidden.toString()).apply()
        // Hiding also ends any session unlock, so shouldShowAdult turns false at once.
        if (hidden) {
            sessionUnlocked = false
        }
    }

    fun setPin(context: Context, newPin: String): Boolean {
        // Rejects anything but exactly four digits and leaves the stored PIN unchanged.
        if (!newPin.matches(Regex("^\\d{4}$"))) return false
        prefs(context).edit().putString(KEY_PIN, newPin).apply()
        resetLockout(context)
        return true
    }

    fun setUnlocked(unlocked: Boolean) {
        sessionUnlocked = unlocked
    }

    fun shouldShowAdult(context: Context): Boolean =
        !isAdultHidden(context) || isUnlocked()

    fun verifyPin(context: Context, enteredPin: String): Boolean {
        // While locked out, the attempt fails without being compared or counted, and a match
        // clears the counters. This method never sets the session unlock itself.
        if (lockoutRemainingMs(context) > 0L) return false
        if (enteredPin == getPin(context)) {
            resetLockout(context)
            return true
        }
        recordFailure(context)
        return false
    }
}
