package com.altatix.automator.spec

/** One frame of a running spec's live screen: a JPEG image, base64-encoded, and when it was taken. */
data class ScreenFrame(
    val jpeg: String,
    val at: Long,
)
