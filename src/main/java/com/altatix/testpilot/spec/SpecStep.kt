/*
 * Immutable value record for a numbered, titled step spanning a start and end line.
 */
package com.altatix.testpilot.spec

data class SpecStep(val index: Int, val title: String, val startLine: Int, val endLine: Int)
