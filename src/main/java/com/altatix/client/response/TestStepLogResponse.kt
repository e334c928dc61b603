package com.altatix.client.response

/** A line the app's page logged during a run: its [message], [level], [time] and [source]. */
data class TestStepLogResponse(
    val message: String,
    val level: String,
    val time: Long,
    val source: String? = null,
)
