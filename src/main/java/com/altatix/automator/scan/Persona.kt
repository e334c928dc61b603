package com.altatix.automator.scan

/** A kind of person who uses the app: name, role, goals, the evidence for it, and why a scan could not act as them. */
data class Persona(
    val name: String,
    val role: String? = null,
    val goals: List<String> = emptyList(),
    val evidence: List<String> = emptyList(),
    val blocked: String? = null,
)
