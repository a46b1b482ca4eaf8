// Stands in for: the company's hosts as a whole (its server and its sign-in service), started together
// on loopback so the app's start and tests can run against them in real mode.
package com.vallevik.billscanner.stubs

import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import java.io.Closeable

/** The server and sign-in stand-ins, sharing one [StubAccounts], started on free loopback ports. */
class StandIns : Closeable {
    val accounts = StubAccounts()
    val server = AoaServerStub(accounts).start()
    val keycloak = KeycloakStub(accounts).start()

    /**
     * Points the app at the stand-ins, as the settings screen stores them: real mode, the server's
     * base URL, the sign-in issuer, and [devToken] (null to sign in through [keycloak] instead).
     */
    fun pointApp(settings: ServerSettingsStore, devToken: String? = StubAccounts.ADA_TOKEN) = settings.save {
        it.copy(mode = ServerMode.REAL, baseUrl = server.baseUrl, issuer = keycloak.issuer, devToken = devToken)
    }

    override fun close() {
        server.stop()
        keycloak.stop()
    }

    companion object {
        /** The system property that asks the app's start to run against the stand-ins: `-Dbillscanner.server=stubs`. */
        const val PROPERTY = "billscanner.server"

        /**
         * For the start: when [PROPERTY] is `stubs` (or `stubs:<dev token>`), starts the stand-ins and
         * points the app at them; null otherwise. The caller closes them when the run ends.
         */
        fun startIfAsked(settings: ServerSettingsStore): StandIns? {
            val asked = System.getProperty(PROPERTY)?.takeIf { it.startsWith("stubs") } ?: return null
            return StandIns().also { it.pointApp(settings, asked.substringAfter(':', StubAccounts.ADA_TOKEN).ifBlank { null }) }
        }
    }
}

/** Runs the stand-ins by hand (for curl and the like) until the process is stopped. */
fun main() {
    val standIns = StandIns()
    println("Server stand-in: ${standIns.server.baseUrl}  (dev tokens: ${standIns.accounts.devTokens.keys.joinToString()})")
    println("Sign-in stand-in: ${standIns.keycloak.issuer}")
    Thread.currentThread().join()
}
