package com.vallevik.billscanner.aoa.session

import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.CompanySelection

/** Where the session stands; the start route follows it. */
sealed interface SessionStatus {
    /** The user and memberships are being fetched. */
    data object Loading : SessionStatus

    /** The server refused the token: sign in again. */
    data object SignedOut : SessionStatus

    /** The server could not be asked; [message] says why, in words for the user. */
    data class Failed(val message: String) : SessionStatus

    /** Several memberships and none chosen yet: the user picks one of [companies]. */
    data class NeedsCompany(val companies: List<Company>) : SessionStatus

    /** The user belongs to no company yet. */
    data object NoMemberships : SessionStatus

    /** Working in [company]. */
    data class Ready(val company: CompanySelection) : SessionStatus
}
