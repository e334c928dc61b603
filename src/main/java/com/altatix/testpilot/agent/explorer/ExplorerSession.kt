/*
 * Pairs a charter with persona text, empty by default, and an optional resuming value that
 * defaults to null.
 */
package com.altatix.testpilot.agent.explorer

import com.altatix.testpilot.agent.webexplore.Charter

data class ExplorerSession(
    val charter: Charter,
    val personas: String = "",
    val resuming: String? = null
)
