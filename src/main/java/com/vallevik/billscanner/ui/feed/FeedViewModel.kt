package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val DATE_BASIS_BILL = "bill"
const val DATE_BASIS_SCANNED = "scanned"
private const val EXPORTS_FOLDER = "Downloads/ScanDesk"
const val SELECTION_KEY = "card_ids"
private const val TAB_CARD_REFETCH_MS = 1_000L

/** Stages of the scanned queue, in display order. */
private val SCANNED_STAGE_ORDER = listOf("READING", "READ_FAILED", "TO_CHECK")

/** Card types that describe a bill. */
internal val BILL_CARD_TYPES = setOf("bill_summary", "review_needed")

/**
 * A tab label with its count, a "+" when more exist, and the number of scans still being read
 * (e.g. "Scanned 23 · reading 2").
 */
fun scannedTabLabel(label: String, count: Int, more: Boolean, readingCount: Int): String {
    // For example ("Scanned", 23, true, 0) gives "Scanned 23+"; the reading suffix appears only
    // for a positive readingCount.
    val base = "$label $count${if (more) "+" else ""}"
    return if (readingCount > 0) "$base · reading $readingCount" else base
}

/** Stage order; the sort is stable, so cards keep their incoming order within a stage. Unknown stages go last. */
fun scannedOrder(cards: List<Card>): List<Card> =
    cards.sortedWith(compareBy { SCANNED_STAGE_ORDER.indexOf(it.stage).let { i -> if (i < 0) SCANNED_STAGE_ORDER.size else i } })

/** The tab's filter, or a default one using the tab's default period. */
fun Map<FeedTab, BillFilter>.forTab(tab: FeedTab): BillFilter =
    this[tab] ?: BillFilter(period = tab.defaultPeriod)

/** A form action edited beside the source, when the card has at least one image source. */
fun wantsSourceBeside(card: Card, action: CardAction): Boolean =
    action.needsForm && action.editsBesideSource && card.sourceLinks.any { it.isImage }

/** Merges a reading event into the card body's "reading" object and its status word. */
fun JsonObject.withReading(event: FeedEvent.BillReading): JsonObject {
    // A missing or non-object "reading" starts empty; keys the event leaves null keep their
    // earlier values.
    val reading = ((this["reading"] as? JsonObject) ?: emptyMap<String, JsonElement>()).toMutableMap()
    event.position?.let { reading["position"] = JsonPrimitive(it) }
    event.label?.let { reading["label"] = JsonPrimitive(it) }
    // All other body fields are copied through unchanged.
    val fields = toMutableMap()
    event.statusWord?.let { fields["status_word"] = JsonPrimitive(it) }
    // Written even when the event carried nothing, so the result always holds a "reading" object.
    fields["reading"] = JsonObject(reading)
    return JsonObject(fields)
}
