/*
 * Immutable value record that pairs a rule name and line number with a message.
 */
package com.altatix.testpilot.spec

data class SpecProblem(val rule: String, val line: Int, val message: String)
