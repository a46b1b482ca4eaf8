package com.vallevik.billscanner

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-page trace: a page gets an id when it is taken, and every step it passes (preview, upload,
 * card visible) is logged with the time since it started, so one slow or failed page can be
 * followed end to end in the log.
 */
object ScanTrace {
    private const val TAG = "ScanTrace"
    private val started = ConcurrentHashMap<String, Long>()
    private val marked = ConcurrentHashMap.newKeySet<String>()

    fun newId(): String = UUID.randomUUID().toString().take(8)

    fun start(traceId: String) {
        started[traceId] = System.currentTimeMillis()
        AppLog.i(TAG, "$traceId start")
    }

    fun mark(traceId: String, label: String) {
        val since = started[traceId]?.let { " +${System.currentTimeMillis() - it} ms" } ?: ""
        AppLog.i(TAG, "$traceId $label$since")
    }

    /** Marks [label] for [key] only the first time, so recompositions don't repeat it. */
    fun markOnce(key: String, label: String) {
        if (marked.add("$key|$label")) mark(key, label)
    }
}
