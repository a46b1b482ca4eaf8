package com.vallevik.billscanner.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import net.openid.appauth.AuthState

/**
 * Encrypted persistent store for the AppAuth [AuthState], plus an optional sealed
 * form of it and a couple of one-time notice flags.
 *
 * At most one of the plain state and the sealed blob is kept at a time.
 */
class AuthStore(context: Context) {

    /**
     * Lazy, so the master key and encrypted file are only created on first access, not when the
     * store is constructed.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** The persisted state, or a fresh (unauthorized) one if absent/corrupt. */
    fun read(): AuthState {
        val json = prefs.getString(KEY_STATE, null) ?: return AuthState()
        // A blob that fails to parse yields a fresh state instead of throwing, so a corrupt entry
        // reads as logged out.
        return runCatching { AuthState.jsonDeserialize(json) }.getOrNull() ?: AuthState()
    }

    /**
     * Both changes are applied together in one edit, so the plain and sealed forms are never
     * stored side by side.
     */
    fun write(state: AuthState) = prefs.edit {
        putString(KEY_STATE, state.jsonSerializeString())
        remove(KEY_SEALED) // any sealed copy is replaced by the plain state
    }

    /** The sealed state blob, if any. */
    fun readSealed(): String? = prefs.getString(KEY_SEALED, null)

    /** Persist [sealed] in place of the unsealed state blob. */
    fun writeSealed(sealed: String) = prefs.edit {
        putString(KEY_SEALED, sealed)
        remove(KEY_STATE) // the unsealed state no longer exists on disk
    }

    /** End the session locally: clear the stored state so the next launch is logged out. */
    fun clear() = prefs.edit {
        // The notice flags are left untouched, so one-time notices stay dismissed after logout.
        remove(KEY_STATE)
        remove(KEY_SEALED)
    }

    /** Whether the one-time lock notice has already been shown. */
    var lockNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_LOCK_NOTICE, false)
        set(value) = prefs.edit { putBoolean(KEY_LOCK_NOTICE, value) }

    /** Whether the one-time "moved" notice has already been shown. */
    var movedNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_MOVED_NOTICE, false)
        set(value) = prefs.edit { putBoolean(KEY_MOVED_NOTICE, value) }

    /**
     * These names locate data already on disk; changing one leaves previously stored values
     * unreachable through this class.
     */
    private companion object {
        const val FILE_NAME = "oidc_tokens"
        const val KEY_STATE = "auth_state"
        const val KEY_SEALED = "auth_state_sealed"
        const val KEY_LOCK_NOTICE = "lock_notice_shown"
        const val KEY_MOVED_NOTICE = "moved_to_risicloud_notice"
    }
}
