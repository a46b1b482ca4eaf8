package com.vallevik.billscanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.signin.ScreenLockNotice
import com.vallevik.billscanner.ui.signin.UnlockScreen
import com.vallevik.billscanner.update.UpdateFooter
import com.vallevik.billscanner.update.UpdateRequiredScreen

object AppRoot {
  /**
   * Centered spinner that fills the screen, used as the splash content.
   */
  internal val splash: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator()
    }
  }

  internal val content: @Composable () -> Unit = {
    val container = appContainer()

    // Navigation gate: splash until the container is ready; the update gate then
    // holds the whole app until the minimum build is reached.
    val ready by container.ready.collectAsStateWithLifecycle()
    val session by container.aoa.session.status.collectAsStateWithLifecycle()
    val serverSettings by container.serverSettings.settings.collectAsStateWithLifecycle()
    val signedIn by container.tokenSource.signedIn.collectAsStateWithLifecycle(
        serverSettings.devToken?.isNotBlank() == true ||
            container.keycloak.isSignedIn(),
    )
    val needsAuth = serverSettings.mode == ServerMode.REAL && !signedIn
    val locked by container.keycloak.locked.collectAsStateWithLifecycle()
    val lockNotice by container.keycloak.lockNotice.collectAsStateWithLifecycle()
    if (!ready) {
      // Shows the full-screen spinner until the container reports ready. None of the gates below
      // are evaluated before then.
      Surface(Modifier.fillMaxSize(), content = splash)
    } else
    // The session lock replaces whatever screen is up, but only when a real
    // server is configured to re-lock against.
    {
      // This check runs before the update gate, so a locked real-server session shows the unlock
      // screen even when an update is required.
      if (locked && serverSettings.mode == ServerMode.REAL) {
        UnlockScreen(
            keycloak = container.keycloak,
            onUnlocked = { container.aoa.session.refresh() },
            // "Sign in with a different account": clear the cached feed and
            // refresh the session.
            onDifferentAccount = {
              container.aoa.feedCache.clear()
              container.aoa.session.refresh()
            },
        )
      } else {
        // Update gate — once the version check says we're behind the minimum
        // supported build, hold the whole app behind this non-dismissable gate.
        if (container.updater.state.collectAsStateWithLifecycle().value.requiredUpdate()) {
          UpdateRequiredScreen(
              state = container.updater.state.collectAsStateWithLifecycle().value,
              updater = container.updater,
          )
        } else {
          // Normal nav: the current session drives which screen is first: auth
          // needed → sign-in, no company selected yet → company picker, no org
          // memberships → get-started page, else → home.
          Column(
              Modifier.fillMaxSize(),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
            // weight(1f) gives the nav host all remaining height, which keeps the lock notice and
            // update footer pinned at the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
              // Order matters: needsAuth is checked first, so sign-in wins over any session
              // status, and NeedsCompany wins over NoMemberships.
              val startRoute = when {
                needsAuth -> "sign-in"
                session is SessionStatus.NeedsCompany -> "company"
                session is SessionStatus.NoMemberships -> "get-started"
                else -> "home"
              }
              AppNavHost(
                  startDestination = startRoute,
                  status = session,
                  needsSignIn = needsAuth,
              )
            }
            // Session-expired notice — only when the real server gate is on, the
            // user is actually signed in, and they haven't dismissed it yet.
            if (serverSettings.mode == ServerMode.REAL && signedIn && lockNotice) {
              // Marks the notice as seen so the lockNotice flow can turn it off.
              ScreenLockNotice(onDismiss = { container.keycloak.lockNoticeSeen() })
            }
            // A dismissable "update available" stripe pinned below the content,
            // shown only when an optional update is waiting AND this reported
            // build hasn't been dismissed.
            val optionalState by container.updater.state.collectAsStateWithLifecycle()
            // Saved across configuration changes and process recreation, so a dismissed footer
            // stays hidden. It holds only one build number, so dismissing build 42 still lets
            // build 43 show the footer.
            var dismissedBuild by rememberSaveable { mutableStateOf<Long?>(null) }
            val build = optionalState.offeredVersion()
            // A null offered version means no optional update is waiting. Comparing against the
            // dismissed build hides only the build the user dismissed.
            if (build != null && build != dismissedBuild) {
              UpdateFooter(
                  state = optionalState,
                  updater = container.updater,
                  onDismiss = { dismissedBuild = build },
              )
            }
          }
        }
      }
    }
  }
}
