package com.vallevik.billscanner.aoa.model

/**
 * Feed events as the UI sees them: card changes, bill readings, ask progress
 * and connection signals.
 */
sealed interface FeedEvent {
    data class Upsert(val card: Card) : FeedEvent
    data class Removed(val cardId: String) : FeedEvent
    data class ImportUpdated(val cardId: String) : FeedEvent
    /**
     * Only cardId is required here; documentId, statusWord, position and label may each arrive as
     * null.
     */
    data class BillReading(
        val cardId: String,
        val documentId: String?,
        val statusWord: String?,
        val position: String?,
        val label: String?,
    ) : FeedEvent

    data class AskStep(val runId: String?, val stepName: String) : FeedEvent
    data class AskTextDelta(val messageId: String, val delta: String) : FeedEvent
    data class AskTyping(val runId: String?, val messageId: String?) : FeedEvent

    /** The server's view was rebuilt: every card shown may be stale and should be fetched again. */
    data object Reset : FeedEvent

    data object Connected : FeedEvent
    /**
     * The reason is nullable, so a disconnect can arrive without any explanation.
     */
    data class Disconnected(val reason: String?) : FeedEvent
}
