package com.altatix.automator.scan

/** Something a scan noticed ([kind]: a bug, a disagreement with the code, a failure, …), where ([at]), and the code it cites. */
data class ScanFinding(
    val at: String,
    val text: String,
    val file: String? = null,
    val line: Int? = null,
    val kind: String,
)
