/*
 * Holds an authorisation record for kotlinx serialization, with nested types for given entries and
 * the next actor; snake_case JSON keys map to properties through SerialName.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property here and in the nested classes has a default, so decoding still succeeds when
 * keys are absent.
 */
@Serializable
data class Authorisation(
    val required: Int = 1,
    val given: List<Given> = emptyList(),
    val next: Int? = null,
    @SerialName("next_by") val nextBy: NextBy? = null,
    @SerialName("training_note") val trainingNote: String? = null,
) {
    @Serializable
    data class Given(
        val level: Int = 1,
        val by: String? = null,
        val at: String? = null,
        val training: Boolean = false,
    )

    @Serializable
    data class NextBy(
        val rule: String = "",
        val text: String = "",
        val people: List<String> = emptyList(),
    )
}
