package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Something the user can do with a card. An action with an [inputSchema] asks for a form first;
 * one with a [confirm] asks before it runs.
 */
@Serializable
data class CardAction(
    val id: String,
    val label: String = "",
    @SerialName("style") val actionStyle: ActionStyle = ActionStyle.SECONDARY,
    /** A JSON Schema (`properties`, `required`, `title`) of the input the action takes. */
    @SerialName("input_schema") val inputSchema: JsonObject? = null,
    @SerialName("needs_form") val needsForm: Boolean = inputSchema != null,
    /** The form is best filled in with the source document beside it. */
    @SerialName("edits_beside_source") val editsBesideSource: Boolean = false,
    val confirm: Confirm? = null,
    /** Texts for the same action run on a selection of several cards. */
    val selection: Selection? = null,
    val disabled: Boolean = false,
    @SerialName("disabled_reason") val disabledReason: String? = null,
) {
    @Serializable
    data class Confirm(
        val title: String = "",
        val body: String? = null,
        @SerialName("confirm_label") val confirmLabel: String? = null,
        @SerialName("cancel_label") val cancelLabel: String? = null,
    )

    @Serializable
    data class Selection(
        val title: @Serializable(with = CountedTextSerializer::class) CountedText? = null,
        /** `{count}` is replaced by the number of cards chosen. */
        val body: String? = null,
        @SerialName("confirm_label") val confirmLabel: String? = null,
    )
}

/** How an action's button looks. */
@Serializable
enum class ActionStyle {
    @SerialName("primary") PRIMARY,
    @SerialName("secondary") SECONDARY,
    @SerialName("destructive") DESTRUCTIVE,
    @SerialName("link") LINK,
}

/**
 * A text with a singular and a plural form, `{count}` standing for the number. On the wire either
 * `{"one": "…", "other": "…"}` or a plain string used for every count.
 */
@Serializable
data class CountedText(val one: String? = null, val other: String = "") {
    fun forCount(count: Int): String =
        (if (count == 1) one ?: other else other).replace("{count}", count.toString())
}

/** Reads a plain string as the same text for every count. */
private object CountedTextSerializer : JsonTransformingSerializer<CountedText>(CountedText.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        if (element is JsonPrimitive) JsonObject(mapOf("other" to element)) else element
}
