package com.altatix.client.response

import com.altatix.client.request.TestCaseRequest

/**
 * What the Generate panel gets back: the reply to the person, the proposed test cases (nothing is
 * saved yet) and how many scanned screens the proposal was made from.
 */
data class TestGenerateResponse(
    val reply: String,
    val tests: List<TestCaseRequest>,
    val scanned: Int,
)
