package com.altatix.automator.api

/** An API test as the engine runs it: its title, its steps in order, and headers sent with every step. */
data class ApiCase(
    val title: String,
    val steps: List<ApiStep>,
    val headers: Map<String, String> = emptyMap(),
)
