package com.vallevik.billscanner.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Tracks one browser sign-in at a time. */
class SignInController {
    private val _state = MutableStateFlow<SignInUi>(SignInUi.Idle)
    val state: StateFlow<SignInUi> = _state.asStateFlow()

    /** Starts a sign-in; false when one is already under way. */
    fun begin(): Boolean {
        val previous = _state.value
        if (previous == SignInUi.Working) return false
        return _state.compareAndSet(previous, SignInUi.Working)
    }

    fun failed(message: String?) {
        _state.value = SignInUi.Failed(message?.takeIf { it.isNotBlank() } ?: "Sign-in failed.")
    }

    fun cancelled() {
        _state.value = SignInUi.Idle
    }

    fun succeeded() {
        _state.value = SignInUi.Idle
    }

    /** The failure was shown; back to rest. */
    fun errorShown() = _state.update { if (it is SignInUi.Failed) SignInUi.Idle else it }
}
