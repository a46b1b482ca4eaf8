package com.vallevik.billscanner.auth

/** What the sign-in buttons show. */
sealed interface SignInUi {
    /** Nothing going on; the buttons are ready. */
    data object Idle : SignInUi

    /** The browser sign-in is under way. */
    data object Working : SignInUi

    /** The last sign-in failed, for the reason in [message]. */
    data class Failed(val message: String) : SignInUi
}
