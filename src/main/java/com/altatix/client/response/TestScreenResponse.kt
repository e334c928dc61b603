package com.altatix.client.response

import com.altatix.client.request.TestWebStep

/**
 * One screen a scan reached: its place in the scan ([index], which also numbers its picture), path,
 * title and heading, what can be done there, what it asked its server, how deep it is and the
 * status it answered with, the `file:line` of the code that renders it ([code]), and the steps
 * that reached it.
 */
data class TestScreenResponse(
    val index: Int,
    val path: String,
    val title: String,
    val heading: String?,
    val actions: List<TestScreenAction>,
    val requests: List<TestScreenCall>,
    val depth: Int,
    val status: Int,
    val code: String?,
    val reachedBy: List<TestWebStep>,
)
