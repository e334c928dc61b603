package com.altatix.testpilot.web

import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestStepResultResponse

/** The outcome of one browser run of a plan. */
data class WebResult(

    /** The run state. */
    val state: String,

    /** The per-step results. */
    val steps: List<TestStepResultResponse>,

    /** The steps written for the spec, or null when there are none. */
    val written: List<TestWebStep>?,
)
