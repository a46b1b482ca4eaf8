package com.vallevik.billscanner.data.upload

import android.content.Context
import java.util.UUID

/**
 * The scan session pages are queued into: one run of scanning for one company, kept until it is
 * finished, so pages scanned before the app was closed still belong to it.
 */
class ScanSession(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("scan_session", Context.MODE_PRIVATE)

    /** The open session for [companyId]; a new one when none is open or it was for another company. */
    @Synchronized
    fun current(companyId: String?): String {
        val id = prefs.getString(KEY_ID, null)
        if (id != null && prefs.getString(KEY_COMPANY, null) == companyId) return id
        return UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_ID, it).putString(KEY_COMPANY, companyId).apply()
        }
    }

    /** Closes the open session: the next page starts a new one. */
    @Synchronized
    fun finish() {
        prefs.edit().remove(KEY_ID).remove(KEY_COMPANY).apply()
    }

    private companion object {
        const val KEY_ID = "id"
        const val KEY_COMPANY = "company"
    }
}
