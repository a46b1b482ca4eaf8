package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each integer key identifies its lambda's group. Changing a key makes Compose treat the content
 * as new.
 */
internal object `ComposableSingletons$UnlockScreenKt` {
  /**
   * Row-scoped label. The RowScope receiver is unused here; the slot type alone requires it.
   */
  internal val `lambda$-961239603`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-961239603,
      false,
      {
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Unlock")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$616286543`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(616286543,
      false,
      {
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Sign out")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This lambda takes no RowScope, so its change check uses mask 3 instead of 17. The low bit
   * still forces execution.
   */
  internal val `lambda$-942211852`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-942211852,
      false,
      { composer: Composer?, changed: Int ->
        if (composer!!.shouldExecute((changed and 3) != 2, changed and 1)) {
          Text(text = "Protect RisiWork with your fingerprint")
        } else composer.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>

  /**
   * Like the title above, this takes no receiver, so it fits a plain content slot rather than a
   * row.
   */
  internal val `lambda$2068844277`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2068844277,
      false,
      { composer: Composer?, changed: Int ->
        if (composer!!.shouldExecute((changed and 3) != 2, changed and 1)) {
          Text(text = "This phone has no screen lock, so anyone holding it can open your books here. Set a PIN, pattern or fingerprint in Settings and RisiWork will ask for it from then on.")
        } else composer.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>

  /**
   * These row-scoped action labels use the same skip check as the other row-scoped labels.
   */
  internal val `lambda$1141838445`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1141838445,
      false,
      {
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Open Settings")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1425983889`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1425983889,
      false,
      {
        it: RowScope,
        composer: Composer?,
        changed: Int ->
        if (composer!!.shouldExecute((changed and 17) != 16, changed and 1)) {
          Text(text = "Not now")
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>
}
