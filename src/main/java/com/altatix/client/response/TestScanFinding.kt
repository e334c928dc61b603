package com.altatix.client.response

/** Something a scan noticed ([kind]: a bug, a disagreement with the code, a failure...), where, and the code it cites. */
data class TestScanFinding(
    val at: String,
    val text: String,
    val file: String?,
    val line: Int?,
    val kind: String,
)
