/*
 * One selectable choice for a form field, optionally grouped, disabled or annotated.
 */
package com.vallevik.billscanner.ui.cards

data class FormOption(
    val value: String,
    val label: String,
    val group: String? = null,
    val disabled: Boolean = false,
    val note: String? = null,
)
