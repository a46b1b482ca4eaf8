package com.vallevik.billscanner.ui.cards

/**
 * How loudly one line of an intake row's answer reads.
 * Declared as QUIET, LOOK, STOP, so ordinal and natural ordering follow that sequence.
 */
enum class IntakeTone { QUIET, LOOK, STOP }
