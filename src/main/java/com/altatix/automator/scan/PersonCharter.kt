package com.altatix.automator.scan

/** A use case a person asked a scan to find and walk: its id and title, as whom, what should happen, where it starts. */
data class PersonCharter(
    val id: String,
    val title: String,
    val persona: String? = null,
    val notes: String? = null,
    val start: String? = null,
)
