/*
 * Holds one conversation's summary, decoded by kotlinx.serialization, which maps the snake_case
 * JSON keys onto these properties.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode; the timestamps and kind then stay
 * null.
 */
@Serializable
data class ConversationBody(
    @SerialName("conversation_id") val conversationId: String = "",
    val title: String = "",
    val turns: Int = 0,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("last_asked_at") val lastAskedAt: String? = null,
    val kind: String? = null,
)
