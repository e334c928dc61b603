package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact

/** Facts extracted from one file, with the file's content hash. */
data class FileFacts(val file: String, val hash: String, val facts: List<TestFact>, val imports: List<String> = emptyList())
