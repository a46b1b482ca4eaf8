package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One server-driven card: what it is ([type], [stage]), what it says ([title], [subtitle], [body])
 * and what can be done with it ([actions]). The body's keys depend on the type.
 */
@Serializable
data class Card(
    val id: String,
    val type: String,
    val title: String = "",
    val subtitle: String? = null,
    val stage: String? = null,
    /** The wire status; see [cardStatus]. */
    val status: String? = null,
    val body: JsonObject = JsonObject(emptyMap()),
    val actions: List<CardAction> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val confidence: Double? = null,
    @SerialName("source_links") val sourceLinks: List<SourceLink> = emptyList(),
) {
    /** The status as the chips show it: the wire status when it names one, else read from the stage. */
    val cardStatus: CardStatus
        get() = CardStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) }
            ?: when (stage) {
                "READING" -> CardStatus.PROCESSING
                "READ_FAILED" -> CardStatus.FAILED
                "TO_CHECK", "NEEDS_REVIEW" -> CardStatus.NEEDS_REVIEW
                "TO_APPROVE" -> CardStatus.AWAITING_APPROVAL
                "APPROVED" -> CardStatus.APPROVED
                "POSTED" -> CardStatus.POSTED
                "REJECTED" -> CardStatus.REJECTED
                else -> CardStatus.INFO
            }
}

/** How far a card has come, as the status chip shows it. */
enum class CardStatus(val label: String) {
    POSTED("Posted"),
    APPROVED("Approved"),
    DONE("Done"),
    NEEDS_REVIEW("Needs review"),
    AWAITING_APPROVAL("Awaiting approval"),
    BLOCKED("Blocked"),
    FAILED("Failed"),
    REJECTED("Rejected"),
    PROCESSING("Processing"),
    INFO("Info"),
}

/** A document a card was made from: the scanned page, a PDF, an e-mail. [ref] names it on the server. */
@Serializable
data class SourceLink(
    val label: String = "",
    val url: String? = null,
    val ref: String = "",
    @SerialName("is_image") val isImage: Boolean = false,
)
