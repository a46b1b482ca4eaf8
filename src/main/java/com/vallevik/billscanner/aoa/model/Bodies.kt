package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of a `bill_summary` card: the parts the bill rows read. */
@Serializable
data class BillSummaryBody(
    val payment: Payment? = null,
    @SerialName("read_by") val readBy: ReadBy? = null,
    /** Present while the bill is being read. */
    val reading: Reading? = null,
    @SerialName("status_word") val statusWord: String? = null,
    @SerialName("read_failed") val readFailed: ReadFailed? = null,
) {
    /** How the bill is paid: [state] is PAID, UNPAID or something else. */
    @Serializable
    data class Payment(
        val label: String? = null,
        val state: String? = null,
    )

    /** Who or what read the bill: a badge ("L", "L1", "L2", "P", "P↑") and the model behind it. */
    @Serializable
    data class ReadBy(
        val badge: String = "",
        val label: String? = null,
        val model: String = "",
        @SerialName("reason_text") val reasonText: String? = null,
        val reason: String? = null,
    )

    /** Progress of a reading in flight: where it is, since when, and how long it should take. */
    @Serializable
    data class Reading(
        val position: String? = null,
        val label: String? = null,
        @SerialName("started_at") val startedAt: String? = null,
        @SerialName("expected_seconds") val expectedSeconds: Int? = null,
    )

    /** Why a reading failed; [stopped] is when it was stopped by hand, if it was. */
    @Serializable
    data class ReadFailed(
        val message: String? = null,
        val stopped: String? = null,
    )
}

/** The body of a `review_needed` card: the fields the reading was unsure of. */
@Serializable
data class ReviewNeededBody(
    val fields: List<Field> = emptyList(),
) {
    @Serializable
    data class Field(
        val name: String,
        val label: String = "",
        val value: String? = null,
        @SerialName("input_type") val inputType: String = "text",
        val options: List<String> = emptyList(),
        val suggested: String? = null,
        val problem: String? = null,
        val confidence: Double? = null,
    )
}

/** The body of a `generic_form` card: a plain list of fields. */
@Serializable
data class GenericFormBody(
    val fields: List<Field> = emptyList(),
) {
    @Serializable
    data class Field(
        val name: String,
        val label: String = "",
        /** textarea, number, date, boolean, select, multiselect, money; anything else is text. */
        val type: String = "text",
        val value: String? = null,
        val required: Boolean = false,
        val placeholder: String? = null,
        val help: String? = null,
        val currency: String? = null,
        val options: List<Option> = emptyList(),
    )

    @Serializable
    data class Option(
        val value: String,
        val label: String = "",
    )
}
