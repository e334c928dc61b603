package com.altatix.testpilot.web

import com.altatix.client.request.TestFact
import com.altatix.testpilot.facts.FileFacts
import com.altatix.testpilot.scenario.SourceExcerpt

/** The web code behind a scenario — its source plus the facts read from it. */
data class CodeBehind(

    /** The source excerpts the scenario references. */
    val excerpts: List<SourceExcerpt>,

    /** The facts read from those excerpts, per file. */
    val read: List<FileFacts>,

) {

    /** The facts of all files, flattened. */
    val facts: List<TestFact> get() = read.flatMap { it.facts }

    /** The hash of each file read, keyed by its file. */
    val hashes: Map<String, String> get() = read.associate { it.file to it.hash }

    /**
     * NONE reads nothing, so its facts and hashes come out empty. Both are rebuilt on each access,
     * and a file read twice keeps only its last hash.
     */
    companion object {
        /** No source to read. */
        val NONE = CodeBehind(emptyList(), emptyList())
    }
}
