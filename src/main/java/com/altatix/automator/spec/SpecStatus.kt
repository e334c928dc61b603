package com.altatix.automator.spec

/** How a spec run ended, as Playwright's runner reports it. */
enum class SpecStatus { PASSED, FAILED, TIMED_OUT, INTERRUPTED, SKIPPED }
