package com.altatix.client.response

/**
 * What replaying a test several times showed: [passes] of [runs] passed, [errors] could not run;
 * the [verdict] ("proven", "failing", "inconclusive" or "flaky"), the step that changed
 * ([changedStep], from 0) and what it said ([changed]); [seed] is when the proof was made.
 */
data class TestProofResponse(
    val passes: Int,
    val runs: Int,
    val seed: Long,
    val changedStep: Int? = null,
    val changed: String? = null,
    val errors: Int = 0,
    val verdict: String,
) {
    /** Every replay passed. */
    val proven: Boolean get() = verdict == "proven"
}
