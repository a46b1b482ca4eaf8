package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardStatus
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/**
 * The feed's tabs. A bill tab lists the bills whose stage is one of [stages]; the All tab (shown
 * when the settings ask for it) lists every card as it comes. Only [filterable] tabs offer the
 * search bar's status and period filters, and draw bills as compact rows.
 */
enum class FeedTab(
    val label: String,
    val stages: Set<String>,
    val filterable: Boolean,
    /** The period a fresh filter starts with, and what clearing the filter returns to. */
    val defaultPeriod: BillPeriod,
) {
    /** The "Scanned" tab: bills being read, that failed to read, and that wait to be checked. */
    TO_CHECK("Scanned", setOf("READING", "READ_FAILED", "TO_CHECK"), true, BillPeriod.ANY),
    /** Checked bills waiting for their approvals (or for a review of what was checked). */
    TO_APPROVE("To approve", setOf("TO_APPROVE", "NEEDS_REVIEW"), true, BillPeriod.ANY),
    APPROVED("Approved", setOf("APPROVED", "POSTED"), true, BillPeriod.ANY),
    ALL("All", emptySet(), false, BillPeriod.ANY),
}

/** How far back the bill list looks, by the bill's created date. */
enum class BillPeriod(val label: String, val days: Long?) {
    ANY("Any time", null),
    WEEK("Last 7 days", 7),
    MONTH("Last 30 days", 30),
    YEAR("Last 12 months", 365),
}

/** A tab's status and period filter: no statuses chosen means every status. */
data class BillFilter(
    val statuses: Set<CardStatus> = emptySet(),
    val period: BillPeriod = BillPeriod.ANY,
) {
    /** True when [card] shows under this filter at [now]; a card without a readable date is kept. */
    fun matches(card: Card, now: Instant = Instant.now()): Boolean {
        if (statuses.isNotEmpty() && card.cardStatus !in statuses) return false
        val days = period.days ?: return true
        val at = parseInstant(card.createdAt) ?: return true
        return !at.isBefore(now.minus(Duration.ofDays(days)))
    }
}

/** An ISO-8601 time with or without an offset, or null when it is absent or unreadable. */
internal fun parseInstant(text: String?): Instant? {
    if (text.isNullOrBlank()) return null
    return runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
}
