package com.altatix.automator.api

import tools.jackson.databind.JsonNode

/** One check on a JSON answer at [path] ("$.field"): it equals a value, is present or not, is of a type, or contains a text. */
data class JsonCheck(
    val path: String,
    val equalTo: JsonNode? = null,
    val present: Boolean? = null,
    val type: String? = null,
    val contains: String? = null,
)
