package com.vallevik.billscanner.ui.cards

/** Options of a single-valued control; [nullable] permits leaving it unset. */
data class Choices(
    val options: List<FormOption>,
    val nullable: Boolean,
    /** Optional label for the unset choice. */
    val noneLabel: String? = null,
)
