/*
 * Shows a full-screen lock cover and, once when it enters composition and again on each Unlock
 * tap, opens a BiometricPrompt that accepts a weak biometric or the phone's screen lock. Success,
 * or the screen lock having been removed, calls keycloak.unlock() and then onUnlocked.
 * Cancellations leave the screen as it is, and any other error is logged and shown under the text.
 * Sign out runs keycloak.signOut() in the screen's coroutine scope before onDifferentAccount, and
 * ScreenLockNotice is a separate banner whose two buttons both end with onDismiss.
 */
package com.vallevik.billscanner.ui.signin

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.auth.KeycloakTokenSource
import kotlinx.coroutines.launch

/**
 * Test tag on the unlock screen's root surface, so a test can tell whether the lock cover is
 * showing.
 */
internal const val UNLOCK_SCREEN_TAG = "unlock-screen"

internal const val SCREEN_LOCK_NOTICE_TAG = "screen-lock-notice"

private val labels = UnlockScreenLabels

/**
 * Covers the app while the session is locked. Asks for the phone's biometric or screen lock at
 * once and on "Unlock"; "Sign out" ends the session so that another account can sign in.
 */
@Composable
fun UnlockScreen(keycloak: KeycloakTokenSource, onUnlocked: () -> Unit, onDifferentAccount: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity; when the host is not one, or there is none, this
    // is null and ask returns without prompting, which leaves only Sign out working.
    val activity = LocalActivity.current as? FragmentActivity
    val scope = rememberCoroutineScope()
    // Error text of the last failed prompt; each new prompt clears it, and null draws no error
    // line.
    var message by remember { mutableStateOf<String?>(null) }
    // The prompt callback calls finishUnlock only when the user finishes, possibly after
    // recompositions; reading it through rememberUpdatedState gives the latest lambda, so the
    // newest keycloak and onUnlocked are used. The session is unlocked before onUnlocked is told.
    val finishUnlock by rememberUpdatedState {
        keycloak.unlock()
        onUnlocked()
    }

    // A new prompt and callback are built on each call, so each tap starts a fresh authentication.
    val ask: () -> Unit = ask@{
        if (activity == null) return@ask
        message = null
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = finishUnlock()

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    when (errorCode) {
                        // The screen lock was removed: there is nothing left to ask for.
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> finishUnlock()
                        // A cancellation by the user or the system shows no message; the user can
                        // tap Unlock to ask again.
                        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED -> {}
                        else -> {
                            // Any other error is logged with its code, and its text is shown in
                            // red above the Unlock button.
                            AppLog.w(TAG, "Unlock failed ($errorCode): $errString")
                            message = errString.toString()
                        }
                    }
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock RisiWork")
                .setSubtitle("Use your fingerprint or your phone's screen lock")
                .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                .build(),
        )
    }

    // Keyed on Unit, this runs once when the screen enters composition, so the prompt opens
    // without a tap and recompositions don't reopen it.
    LaunchedEffect(Unit) { ask() }

    Surface(modifier = Modifier.fillMaxSize().testTag(UNLOCK_SCREEN_TAG)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(48.dp))
            Text("RisiWork is locked", style = MaterialTheme.typography.titleLarge)
            Text(
                "It was in the background for a while. Unlock it with your fingerprint or your phone's screen lock.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
            Button(onClick = ask, modifier = Modifier.fillMaxWidth(), content = labels.unlockLabel)
            TextButton(
                onClick = {
                    scope.launch {
                        keycloak.signOut()
                        onDifferentAccount()
                    }
                },
                content = labels.signOutLabel,
            )
        }
    }
}

/**
 * The one-time notice, pinned below the app, that the phone has no screen lock, so the app cannot
 * lock itself. "Open Settings" goes to the phone's security settings; both choices end the notice.
 */
@Composable
fun ScreenLockNotice(onDismiss: () -> Unit) {
    val context = LocalContext.current
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().testTag(SCREEN_LOCK_NOTICE_TAG),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title and body lambdas take no RowScope, so they fit ProvideTextStyle's plain
            // content slot.
            ProvideTextStyle(MaterialTheme.typography.titleSmall, labels.fingerprintTitle)
            ProvideTextStyle(MaterialTheme.typography.bodySmall, labels.noScreenLockText)
            Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onDismiss, content = labels.notNowLabel)
                TextButton(
                    onClick = {
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the
                            // settings screen; if the phone has none to open, the failure is only
                            // logged and the notice is dismissed anyway.
                            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }.onFailure { AppLog.w(TAG, "No security settings to open: ${it.message}") }
                        onDismiss()
                    },
                    content = labels.openSettingsLabel,
                )
            }
        }
    }
}

/**
 * Log tag for the warnings of both composables.
 */
private const val TAG = "Unlock"
