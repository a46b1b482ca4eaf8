package com.vallevik.billscanner.auth

import com.vallevik.billscanner.data.settings.ServerSettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** The token source the app uses: the development token when one is set, else the Keycloak sign-in. */
class AppTokenSource(
    private val settings: ServerSettingsStore,
    private val dev: DevTokenSource,
    private val keycloak: KeycloakTokenSource,
) : TokenSource {

    /** Whether there is a token to send: a development token, or a Keycloak session. */
    val signedIn: Flow<Boolean> =
        combine(settings.settings, keycloak.signedIn) { s, k -> !s.devToken.isNullOrBlank() || k }
            .distinctUntilChanged()

    private val current: TokenSource
        get() = if (settings.settings.value.devToken.isNullOrBlank()) keycloak else dev

    override suspend fun accessToken(): String? = current.accessToken()

    override suspend fun refresh(): String? = current.refresh()

    /** Signs out of both, so that dropping the development token does not fall back to an older session. */
    override suspend fun signOut() {
        dev.signOut()
        keycloak.signOut()
    }
}
