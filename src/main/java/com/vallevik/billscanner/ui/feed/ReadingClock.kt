package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import java.time.Duration
import java.time.Instant

/**
 * The clock of a bill being read: how long it has taken so far, and whether that is longer than
 * the reading was expected to take.
 */
object ReadingClock {
    /** Used when the server gives no expected duration. */
    private const val DEFAULT_EXPECTED_SECONDS = 120L

    /** True once the reading has run past its expected time. A reading without a start is never overdue. */
    fun overdue(reading: BillSummaryBody.Reading?, now: Instant): Boolean {
        val started = parseInstant(reading?.startedAt) ?: return false
        val expected = reading?.expectedSeconds?.toLong() ?: DEFAULT_EXPECTED_SECONDS
        return Duration.between(started, now).seconds > expected
    }

    /**
     * One line under the status word: where the reading is, then the elapsed total counted from
     * the reading's start (or the card's creation), e.g. "Totals · 2/3 · 0:42 elapsed"; the clock is
     * left out when neither time is known.
     */
    fun line(reading: BillSummaryBody.Reading?, createdAt: String?, now: Instant): String {
        val start = parseInstant(reading?.startedAt) ?: parseInstant(createdAt)
        val clock = start?.let {
            val seconds = Duration.between(it, now).seconds.coerceAtLeast(0)
            val text = "%d:%02d elapsed".format(seconds / 60, seconds % 60)
            if (overdue(reading, now)) "$text, longer than usual" else text
        }
        return listOfNotNull(
            reading?.label?.takeIf { it.isNotBlank() },
            reading?.position?.takeIf { it.isNotBlank() },
            clock,
        ).joinToString(" · ").ifEmpty { "Reading…" }
    }
}
