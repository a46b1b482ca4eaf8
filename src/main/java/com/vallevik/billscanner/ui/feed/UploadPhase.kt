package com.vallevik.billscanner.ui.feed

/** Where a locally held scan stands on its way to becoming a card, with the chip's word. */
enum class UploadPhase(val label: String) {
    /** Kept back by the quality check until the person decides. */
    HELD("Waiting for you"),
    FAILED("Not sent"),
    WAITING("Waiting to send"),
    SENDING("Sending"),
    /** The server has it; the card has not arrived yet. */
    PROCESSING("Being read"),
}
