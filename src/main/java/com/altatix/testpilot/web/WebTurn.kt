package com.altatix.testpilot.web

import com.altatix.automator.web.WebLook
import com.altatix.client.request.TestFact
import com.altatix.testpilot.scenario.SourceExcerpt

/**
 * One planning turn's input. Intents lists only what remains, while done keeps placed intents with
 * their turn numbers; a null problem marks a first plan rather than a replan.
 */
data class WebTurn(

    /** The spec's title. */
    val title: String,

    /** The spec's notes, when it has any. */
    val notes: String?,

    /** The remaining intents in order. */
    val intents: List<String>,

    /** The intents already placed, as (turn, text). */
    val done: List<Pair<Int, String>>,

    /** The problem that triggered a replan, or null for a first plan. */
    val problem: String?,

    /** The page as the snapshot sees it. */
    val page: WebLook,

    /** The source excerpts the spec references. */
    val code: List<SourceExcerpt> = emptyList(),

    /** The facts read from those excerpts. */
    val facts: List<TestFact> = emptyList(),

    /** The token the steps may reference, or `""` for none. */
    val token: String = "",
)
