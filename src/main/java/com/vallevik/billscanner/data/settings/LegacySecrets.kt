package com.vallevik.billscanner.data.settings

import android.content.Context

/**
 * The settings file of earlier versions, which kept the development token and sign-in secrets
 * unencrypted. They now live in [ServerSettingsStore] and the encrypted token store.
 */
object LegacySecrets {
    private const val FILE_NAME = "secrets"

    /** Removes the old file, if it is still there. */
    fun erase(context: Context) {
        context.deleteSharedPreferences(FILE_NAME)
    }
}
