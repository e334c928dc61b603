package com.altatix.client.response

/** A kind of person who uses the app: name, role, goals, the evidence for it, and why a scan could not act as them. */
data class TestPersona(
    val name: String,
    val role: String?,
    val goals: List<String>,
    val evidence: List<String>,
    val blocked: String?,
)
