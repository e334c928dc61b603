package com.altatix.client.response

/**
 * The person's corrections to a walked use case's path: screens it goes through that the walk
 * missed ([added]), and their own links between screens ([links]), which win over the walk's.
 */
data class TestUseCaseFlow(
    val added: List<Screen> = emptyList(),
    val links: List<Link> = emptyList(),
) {
    /** A screen the person inserted into the flow. */
    data class Screen(
        val path: String,
    )

    /** A step of the person's path from one screen to another, with what it goes by. */
    data class Link(
        val fromPath: String,
        val toPath: String,
        val label: String? = null,
    )
}
