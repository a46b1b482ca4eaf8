package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me

/** What the server screen shows: the server's answers, and which company pages it offers. */
data class ServerUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val health: Health? = null,
    val capabilities: Capabilities? = null,
    val me: Me? = null,
    val companies: List<Company> = emptyList(),
    val offersUsers: Boolean = false,
    val offersRoles: Boolean = false,
    val offersDepartments: Boolean = false,
    val offersProjects: Boolean = false,
    val offersRequests: Boolean = false,
    /** A one-time message, cleared by [ServerViewModel.messageShown]. */
    val notice: String? = null,
)
