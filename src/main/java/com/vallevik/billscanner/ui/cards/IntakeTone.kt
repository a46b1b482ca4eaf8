package com.vallevik.billscanner.ui.cards

/**
 * Declared as QUIET, LOOK, STOP, so ordinal and natural ordering follow that sequence.
 */
enum class IntakeTone { QUIET, LOOK, STOP }
