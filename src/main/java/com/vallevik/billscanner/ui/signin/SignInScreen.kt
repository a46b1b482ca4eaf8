/*
 * Draws the signed-out sign-in screen and starts a browser sign-in or account creation from it.
 * SignInScreen builds a ServerViewModel from the app container, observes its sign-in state and the
 * container's moved-notice flag, and registers an activity-result launcher. Both buttons call
 * startSignIn, which asks the view model to begin, builds the authorization intent in a coroutine
 * and hands it to that launcher. The browser's result then goes either to signInCancelled or to
 * signInFrom. While the state is Working both buttons are disabled, and a Failed state shows its
 * message under them.
 */
package com.vallevik.billscanner.ui.signin

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.auth.SignInUi
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.server.ServerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These tags are attached with testTag so UI tests can find the screen, both buttons and the
 * notice.
 */
internal const val SIGN_IN_SCREEN_TAG = "sign-in-screen"

internal const val SIGN_IN_BUTTON_TAG = "sign-in"

internal const val CREATE_ACCOUNT_BUTTON_TAG = "create-account"

internal const val MOVED_NOTICE_TAG = "moved-notice"

/**
 * Shown only while the container's movedNotice flow holds true.
 */
internal const val MOVED_NOTICE = "RisiWork has moved to newhome.example. Please sign in again."

/**
 * Sign-in screen, shown while signed out. Offers sign-in, account creation and a way to the
 * server-address settings.
 *
 * @param onSettings Opens the server-address settings, reachable without signing in.
 */
@Composable
fun SignInScreen(onSettings: () -> Unit) {
    val container = appContainer()

    // The viewModel initializer runs only when no instance exists yet for the current
    // ViewModelStoreOwner, so the sign-in state survives recomposition and configuration changes.
    val serverViewModel: ServerViewModel =
        viewModel {
            ServerViewModel(
                container.aoa,
                container.serverSettings,
            )
        }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes it when the screen returns.
    val signIn by serverViewModel.signIn.state.collectAsStateWithLifecycle()
    val movedNotice by container.keycloak.movedNotice.collectAsStateWithLifecycle()
    // Coroutines on this scope are cancelled when SignInScreen leaves the composition, including
    // any pending intent build or result handling.
    val scope = rememberCoroutineScope()

    // A cancelled result with no data means the browser was closed without finishing; only that
    // returns the buttons to their resting state.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED && result.data == null) {
                serverViewModel.signInCancelled()
            } else {
                // Every other result, including RESULT_OK and a cancel that still carries data, is
                // handed to signInFrom for the view model to settle.
                scope.launch { signInFrom(serverViewModel, container, result) }
            }
        }
    // Recomputed on each recomposition from the collected state, so the buttons re-enable as soon
    // as the view model leaves Working.
    val working = signIn is SignInUi.Working

    Surface(modifier = Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the padding scrolls with the content; spacedBy
        // with CenterVertically keeps short content centred on tall screens.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp)
                    .testTag(SIGN_IN_SCREEN_TAG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Text(text = "RisiWork", style = MaterialTheme.typography.titleLarge)
            if (movedNotice) {
                Text(
                    text = MOVED_NOTICE,
                    modifier = Modifier.testTag(MOVED_NOTICE_TAG),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = "Your company's bills, read and checked. Sign in with your email, " +
                    "or create an account to join or start a company.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // widthIn caps the button column at 420dp before fillMaxWidth, so it spans narrow
            // screens fully but stays 420dp wide on wide ones.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Button(
                    onClick = { startSignIn(serverViewModel, scope, container, launcher, createAccount = false) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag(SIGN_IN_BUTTON_TAG),
                    enabled = !working,
                ) { Text(if (working) "Signing in…" else "Sign in") }
                OutlinedButton(
                    onClick = { startSignIn(serverViewModel, scope, container, launcher, createAccount = true) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag(CREATE_ACCOUNT_BUTTON_TAG),
                    enabled = !working,
                ) { Text("Create account") }
            }

            // The safe cast gives null for any state other than Failed, so the error text appears
            // only after a failure.
            val failure = signIn as? SignInUi.Failed
            if (failure != null) {
                Text(
                    text = failure.message,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Unlike the sign-in buttons, this one stays enabled while working, so settings can be
            // opened mid sign-in.
            TextButton(onClick = onSettings) { Text("Server address settings") }
        }
    }
}

/**
 * Starts the browser sign-in, or account creation when [createAccount] is set.
 *
 * @param createAccount Whether to open account creation instead of a plain sign-in.
 */
internal fun startSignIn(
    serverViewModel: ServerViewModel,
    scope: CoroutineScope,
    container: AppContainer,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    createAccount: Boolean,
) {
    // When beginSignIn returns false, the function returns before launching a coroutine, so no
    // intent is built and the browser is never opened.
    if (!serverViewModel.beginSignIn()) return

    scope.launch {
        // A failure to build the intent is reported as a sign-in failure.
        val intent =
            runCatching {
                // Runs inside the coroutine on the screen's scope rather than in the click
                // handler.
                container.keycloak.authorizationIntent(createAccount)
            }.getOrElse { thrown ->
                serverViewModel.signInFailed(thrown.message)
                // Ends the coroutine, so the launcher is never called without an intent;
                // thrown.message may be null and is passed on as it is.
                return@launch
            }
        // Launching throws ActivityNotFoundException when no activity can handle the intent; any
        // failure here is reported with the fixed browser message.
        runCatching { launcher.launch(intent) }
            .onFailure { serverViewModel.signInFailed("No browser available to sign in with.") }
    }
}
