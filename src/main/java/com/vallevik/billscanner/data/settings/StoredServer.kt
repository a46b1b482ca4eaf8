package com.vallevik.billscanner.data.settings

import com.vallevik.billscanner.aoa.model.CompanySelection
import kotlinx.serialization.Serializable

/**
 * A stored server: its API base URL, its issuer and the selected companies.
 *
 * [baseUrl] and [issuer] are null until they are known.
 */
@Serializable
data class StoredServer(
    val baseUrl: String?,
    val issuer: String?,
    /** The selected company for each key. */
    val companies: Map<String, CompanySelection> = emptyMap(),
)
