package com.altatix.notification

/**
 * A piece of long work the program tracks while it runs (a test run, a scan,
 * an explore): its [kind] ("test-run", "api-explore", …), a [title] for people,
 * and the project folder it works in.
 */
data class Work(
    val kind: String,
    val title: String,
    val workingDir: String,
)
