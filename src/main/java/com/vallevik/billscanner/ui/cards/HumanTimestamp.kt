package com.vallevik.billscanner.ui.cards

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val HUMAN_TIME = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)

/** A date with a time of day; a bare date ("2025-03-01") is left as it is. */
private val ISO_DATE_TIME = Regex("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}.*")

/**
 * A server timestamp in words, in the phone's time zone: "2025-03-01T09:30:00Z" shows as
 * "1 Mar 2025, 09:30" (in UTC). One without an offset is taken as local time. Any text that is not
 * a timestamp comes back unchanged, so every value may pass through.
 */
fun humanTimestamp(value: String): String {
    val text = value.trim()
    if (!text.matches(ISO_DATE_TIME)) return value
    val iso = text.replace(' ', 'T')
    val local = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    }.recoverCatching { LocalDateTime.parse(iso) }.getOrNull() ?: return value
    return local.format(HUMAN_TIME)
}

/** The receiver form of [humanTimestamp]. */
@JvmName("humanTimestampOf")
fun String.humanTimestamp(): String = humanTimestamp(this)
