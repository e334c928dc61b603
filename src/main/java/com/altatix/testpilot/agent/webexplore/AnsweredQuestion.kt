package com.altatix.testpilot.agent.webexplore

/** A question and its answer, if one was given. */
data class AnsweredQuestion(val question: String, val answer: String? = null)
