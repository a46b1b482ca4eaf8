package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Label lambdas live in this object, so each is built once and every recomposition reuses the same
 * instance.
 */
internal object `ComposableSingletons$SignInScreenKt` {
  // Label of the server settings text button
  internal val `lambda$1820475329`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1820475329,
      false,
      {
        // The Text is skipped when the change flags report nothing new, and skipToGroupEnd keeps
        // the composer's groups aligned.
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Server settings")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>

  // Label of the create account outlined button
  internal val `lambda$-1103229012`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1103229012,
      false,
      {
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Create account")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>
}
