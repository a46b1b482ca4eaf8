package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A company the user is a member of. */
@Serializable
data class Company(
    val id: String,
    val name: String = "",
    /** The user's role there, in words. */
    val role: String? = null,
)

/** The company chosen to work in; kept in the settings per server and user. */
@Serializable
data class CompanySelection(
    val id: String,
    val name: String = "",
)

/** The signed-in user as the server knows them. */
@Serializable
data class Me(
    @SerialName("user_id") val userId: String? = null,
    val name: String? = null,
    val email: String? = null,
)

/** The server's own health answer. */
@Serializable
data class Health(
    val status: String = "",
    val version: String? = null,
)

/** What the server can do, as feature names. */
@Serializable
data class Capabilities(
    val features: List<String> = emptyList(),
    @SerialName("api_version") val apiVersion: String? = null,
)
