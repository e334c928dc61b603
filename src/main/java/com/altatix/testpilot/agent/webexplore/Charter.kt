/*
 * Holds a titled charter with optional area, start, persona and use case; kind is a plain string,
 * so nothing checks it against the companion constants.
 */
package com.altatix.testpilot.agent.webexplore

data class Charter(
    val title: String,
    /** One of [USER], [QA], [PERSON]. */
    val kind: String,
    val area: String? = null,
    val start: String? = null,
    val persona: String? = null,
    val useCase: String? = null
) {
    companion object {
        const val USER = "user"

        const val QA = "qa"

        const val PERSON = "person"
    }
}
