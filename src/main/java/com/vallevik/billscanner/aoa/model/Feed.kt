package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One page of the feed: its cards, the filter chips the server offers, and the next page's cursor. */
@Serializable
data class FeedPage(
    val cards: List<Card> = emptyList(),
    /** Filter role → choices, each with a `value` (sent back in [FeedQuery.filters]) and a `label`. */
    @SerialName("filter_options") val filterOptions: Map<String, List<Map<String, String>>>? = null,
    /** Pass as [FeedQuery.cursor] for the page after this one; null on the last page. */
    @SerialName("next_cursor") val nextCursor: String? = null,
)

/**
 * What to ask the feed for. A data class, because its `toString()` is part of the cache key: two
 * equal queries share one cached page.
 */
data class FeedQuery(
    /** Card types to include; empty for every type. */
    val types: List<String> = emptyList(),
    /** Only this card. */
    val cardId: String? = null,
    /** How many cards the page may hold. */
    val windowSize: Int = DEFAULT_WINDOW,
    /** Free text to search for. */
    val query: String? = null,
    /** Chosen filter values, such as `access:yes`. */
    val filters: List<String> = emptyList(),
    /** A card to ask about, such as `bill_summary:<ref>`: the page holds it and what belongs to it. */
    val ask: String? = null,
    /** A later page; null for the first. */
    val cursor: String? = null,
) {
    companion object {
        const val DEFAULT_WINDOW = 50
    }
}

/** Runs [action] on the card [cardId], with the form input in [payload]. */
@Serializable
data class ActionRequest(
    @SerialName("card_id") val cardId: String,
    val action: String,
    val payload: JsonObject? = null,
)

/** What an action did: a line to show, and the cards it changed as they are now. */
@Serializable
data class ActionResult(
    val message: String? = null,
    val cards: List<Card> = emptyList(),
)

/**
 * The server took an uploaded page: the document it became and the bill card reading it. When the
 * same page was sent before, [duplicate] is true and [cardId] is the card it is already in.
 */
@Serializable
data class DocumentAccepted(
    @SerialName("document_id") val documentId: String,
    @SerialName("card_id") val cardId: String? = null,
    val duplicate: Boolean = false,
    /** For a duplicate: the bill it is already in, in words, and the server's message about it. */
    val label: String? = null,
    val message: String? = null,
)
