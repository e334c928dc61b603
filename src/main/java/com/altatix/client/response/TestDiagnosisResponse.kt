package com.altatix.client.response

import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep

/**
 * Why a web test failed: the [verdict] ("bug" when the code still says what the step expects,
 * "outdated" when it does not), a [message] for the developer, the failed [step]'s index, the
 * [fact] the code says now, and the step rewritten to it ([retarget]).
 */
data class TestDiagnosisResponse(
    val verdict: String,
    val message: String,
    val step: Int,
    val fact: TestFact? = null,
    val retarget: TestWebStep? = null,
)
