package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.brivetor.player.firebase.FirebaseKit

import java.io.File

/**
 * Encrypted SharedPreferences for credential material, with
 * parental-control state (unlock PIN and hide-adult toggle) kept in a
 * separate encrypted file.
 *
 * Migration is performed lazily on first access: any value found in the
 * legacy plaintext file is copied into the new encrypted file and then
 * removed from the legacy file.
 */
object SecurePrefs {
    private const val CRED_LEGACY = "iptv_prefs"
    private const val CRED_ENC = "iptv_secure_prefs"
    private const val PARENTAL_LEGACY = "iptv_parental_prefs"
    private const val PARENTAL_ENC = "iptv_secure_parental"

    /** Marker key written after the one-time legacy→encrypted migration.
     *  Once present, the legacy file is never read again. */
    private const val KEY_MIGRATED = "__migrated_v1"

    /** Credential keys migrated from the legacy plaintext file. */
    private val CREDENTIAL_KEYS = listOf(
        "device_token", "playlist_type", "playlist_url",
        "playlist_username", "playlist_password",
        "login_method", "account_email", "saved_playlists",
        "refresh_token",
    )

    /** Parental keys migrated from the legacy plaintext file. */
    private val PARENTAL_KEYS = listOf("iptv_parental_pin", "iptv_adult_hide")

    /**
     * Volatile so the unlocked fast path in credentials() and parental() sees an instance fully
     * published by the locked path.
     */
    @Volatile private var credCache: SharedPreferences? = null
    @Volatile private var parentalCache: SharedPreferences? = null

    private fun migrateKeys(
        ctx: Context,
        enc: SharedPreferences,
        legacyName: String,
        keys: List<String>,
        wipeLegacyOnMigrate: Boolean,
    ) {
        // Once migrated, skip any further reads from the legacy file.
        if (enc.getBoolean(KEY_MIGRATED, false)) return
        val legacy = ctx.getSharedPreferences(legacyName, Context.MODE_PRIVATE)
        // Checked once up front: with no legacy entries, only the marker is written and the legacy
        // file is left untouched.
        val anyLegacyEntries = keys.any { legacy.contains(it) }
        val editor = enc.edit()
        if (anyLegacyEntries) {
            for (k in keys) {
                if (!legacy.contains(k)) continue
                // A value already in the encrypted file wins over the legacy copy.
                if (enc.contains(k)) continue
                val v = legacy.getString(k, null) ?: continue
                editor.putString(k, v)
            }
        }
        // Mark migrated together with the copied values so the legacy
        // file is not read again.
        editor.putBoolean(KEY_MIGRATED, true).apply()
        // Identity check: when openEncrypted fell back to the legacy file itself, enc is that
        // file, so wiping it would erase the values just kept.
        if (enc !== legacy && anyLegacyEntries) {
            if (wipeLegacyOnMigrate) {
                legacy.edit().clear().apply()
            } else {
                val wipe = legacy.edit()
                for (k in keys) wipe.remove(k)
                wipe.apply()
            }
        }
    }

    private fun openEncrypted(
        ctx: Context,
        prefName: String,
        legacyName: String,
    ): SharedPreferences {
        return try {
            openEncryptedBuild(ctx, prefName)
        } catch (t: Throwable) {
            // Wipe the encrypted prefs file and try once more. If the
            // retry also fails, fall back to the plaintext legacy file;
            // both steps are logged.
            @Suppress("TooGenericExceptionCaught")
            run {
                try {
                    FirebaseKit.logNonFatal(
                        "SecurePrefs",
                        "retry_reset:$prefName:${t.javaClass.simpleName}",
                    )
                    // Each cleanup step is wrapped separately so a failure in one still lets the
                    // file deletion and the rebuild run.
                    runCatching { ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                        .edit().clear().commit() }
                    runCatching {
                        // shared_prefs sits beside filesDir under the app data directory.
                        val xml = File(
                            ctx.filesDir.parentFile,
                            "shared_prefs/$prefName.xml",
                        )
                        xml.delete()
                    }
                    // A failure here goes to the plaintext fallback below instead of being retried
                    // again.
                    openEncryptedBuild(ctx, prefName)
                } catch (t2: Throwable) {
                    FirebaseKit.logNonFatal(
                        "SecurePrefs",
                        "fallback_plain:$prefName:${t2.javaClass.simpleName}",
                    )
                    // On this path migrateKeys reads and writes the same file, and the migration
                    // marker lands in plaintext.
                    ctx.getSharedPreferences(legacyName, Context.MODE_PRIVATE)
                }
            }
        }
    }

    private fun openEncryptedBuild(
        ctx: Context,
        prefName: String,
    ): SharedPreferences {
        // 256-bit AES-GCM master key held in AndroidKeyStore.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            prefName,
            masterKeyAlias,
            ctx,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun credentials(context: Context): SharedPreferences {
        credCache?.let { return it }
        // Both accessors lock on this object, so opening credentials and parental prefs never
        // overlaps.
        synchronized(this) {
            credCache?.let { return it }
            // Application context, so the cached instance does not hold on to an Activity.
            val app = context.applicationContext
            val enc = openEncrypted(app, CRED_ENC, CRED_LEGACY)
            // Remove the migrated credential keys from the legacy
            // plaintext file; other entries there are left alone.
            migrateKeys(app, enc, CRED_LEGACY, CREDENTIAL_KEYS, wipeLegacyOnMigrate = false)
            credCache = enc
            return enc
        }
    }

    fun parental(context: Context): SharedPreferences {
        parentalCache?.let { return it }
        synchronized(this) {
            parentalCache?.let { return it }
            val app = context.applicationContext
            val enc = openEncrypted(app, PARENTAL_ENC, PARENTAL_LEGACY)
            // Parental PIN + hide-adult flag live in their own encrypted
            // file; the legacy file is cleared entirely after migration.
            migrateKeys(app, enc, PARENTAL_LEGACY, PARENTAL_KEYS, wipeLegacyOnMigrate = true)
            parentalCache = enc
            return enc
        }
    }
}
