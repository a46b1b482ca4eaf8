package com.vallevik.billscanner.ui.signin

import androidx.activity.result.ActivityResult
import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.ui.server.ServerViewModel
import kotlin.coroutines.cancellation.CancellationException
import net.openid.appauth.AuthorizationException

/**
 * Completes a browser sign-in from its [result]: the code is exchanged for tokens and the session
 * re-read. A sign-in the user closed counts as cancelled; any other failure is shown.
 */
suspend fun signInFrom(serverViewModel: ServerViewModel, container: AppContainer, result: ActivityResult) {
    val error = result.data?.let { AuthorizationException.fromIntent(it) }
    if (error == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW) {
        serverViewModel.signInCancelled()
        return
    }
    val outcome = runCatching { container.keycloak.complete(result.data) }
    // Leaving the screen cancels the exchange; that is no failure to show.
    outcome.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (outcome.isSuccess) container.aoa.session.refresh()
    serverViewModel.signInFinished(outcome)
}
