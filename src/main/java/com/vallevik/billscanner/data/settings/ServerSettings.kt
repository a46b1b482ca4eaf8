package com.vallevik.billscanner.data.settings

import com.vallevik.billscanner.aoa.model.CompanySelection

/**
 * The server settings the app runs with.
 *
 * [baseUrl] and [issuer] are empty until the user enters them; [devToken] is null unless a
 * development token is in use. [companies] holds the chosen company for each key the session uses.
 */
data class ServerSettings(
    val mode: ServerMode = ServerMode.FAKE,
    val baseUrl: String = "",
    val issuer: String = "",
    val showAllTab: Boolean = false,
    val devToken: String? = null,
    val companies: Map<String, CompanySelection> = emptyMap(),
)
