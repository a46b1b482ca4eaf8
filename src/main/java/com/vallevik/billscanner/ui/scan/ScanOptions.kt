package com.vallevik.billscanner.ui.scan

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Where a page came from, so Retake reopens the same source. */
enum class ImageSource { SCANNER, PICKER }

/** The company's day-to-day payment default, from the company card's `payment_default`. */
data class PaymentDefault(
    val label: String,
    val paymentStatus: String,
    val paidBy: String?,
    val paymentMethod: String?,
)

/** The departments and projects a scanned bill can be assigned to. */
data class ScanOptions(
    val departments: List<Option>,
    val projects: List<Option>,
) {
    /** One choice: the id sent with the page and the name shown. */
    data class Option(val id: String, val name: String)

    companion object {
        /**
         * Reads `{departments: [...], projects: [...]}`, whose entries are objects with an `id` and a
         * `name` (or `label`), or bare names. Null when neither list has an entry.
         */
        fun from(json: JsonObject): ScanOptions? {
            fun list(key: String): List<Option> = (json[key] as? JsonArray).orEmpty().mapNotNull { entry ->
                when (entry) {
                    is JsonPrimitive -> entry.content.takeIf { entry.isString && it.isNotBlank() }?.let { Option(it, it) }
                    is JsonObject -> {
                        fun text(k: String) = (entry[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.takeIf { it.isNotBlank() }
                        val id = text("id") ?: return@mapNotNull null
                        Option(id, text("name") ?: text("label") ?: id)
                    }
                    else -> null
                }
            }
            val options = ScanOptions(list("departments"), list("projects"))
            return options.takeIf { it.departments.isNotEmpty() || it.projects.isNotEmpty() }
        }
    }
}
