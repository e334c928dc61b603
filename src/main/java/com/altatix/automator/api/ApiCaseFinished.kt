package com.altatix.automator.api

/** The last event of a streamed [ApiCase] run, carrying its [result]. */
data class ApiCaseFinished(val result: ApiCaseResult)
