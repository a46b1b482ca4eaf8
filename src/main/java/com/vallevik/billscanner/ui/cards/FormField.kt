/*
 * Describes one input field of a form card: its label, kind, validation limits, choices and
 * grouping. Two derived properties flag extraction confidence below 0.7 and build a dotted key
 * from group or array position, so fields in nested or repeated sections get distinct keys.
 */
package com.vallevik.billscanner.ui.cards

data class FormField(
    val name: String,
    val label: String,
    val kind: FieldKind,
    val initial: String? = null,
    val required: Boolean = false,
    val placeholder: String? = null,
    val help: String? = null,
    val currency: String? = null,
    val options: List<FormOption> = emptyList(),
    val maxLength: Int? = null,
    val minLength: Int? = null,
    val pattern: String? = null,
    val numeric: Boolean = false,
    val group: String? = null,
    val confidence: Double? = null,
    val warning: String? = null,
    val arrayGroup: String? = null,
    val arrayIndex: Int? = null,
    val hidden: Boolean = false,
    val nullable: Boolean = false,
    val secondary: Boolean = false,
    val noneLabel: String? = null,
    val requiredWhen: Pair<String, String>? = null,
    val heading: String? = null,
    /** An array line's position counter (an integer `line_no`). */
    val isLineNumber: Boolean = false,
    /** The name as written on the document, shown beside its English form. */
    val mirror: Boolean = false,
) {
    /**
     * A null confidence never counts as low; 0.69 is low, 0.7 is not.
     */
    val lowConfidence: Boolean get() = confidence != null && confidence < 0.7
    /**
     * Array position wins over group: arrayGroup "items", index 2, name "amount" gives
     * "items[2].amount".
     */
    val key: String get() = when {
        arrayGroup != null && arrayIndex != null -> "$arrayGroup[$arrayIndex].$name"
        group != null -> "$group.$name"
        else -> name
    }
}
