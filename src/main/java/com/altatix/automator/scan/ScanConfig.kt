package com.altatix.automator.scan

import account.Account
import java.nio.file.Path

/**
 * How one explore scan runs: the app's [origin], the scan's own [folder], where it starts, the
 * seed routes and depth limit of the link crawl, the kept sign-in [session] and [account], the
 * [api] origin, the project's [root], the earlier scan folder it resumes from, the use cases a
 * person asked for ([charters]), and whether it may create data of its own ([mayCreate]).
 */
data class ScanConfig(
    val origin: String,
    val folder: Path,
    val start: List<String> = listOf("/"),
    val seeds: List<String> = emptyList(),
    val maxDepth: Int = 40,
    val session: Path? = null,
    val api: String? = null,
    val account: Account? = null,
    val root: String? = null,
    val resumeFrom: Path? = null,
    val charters: List<PersonCharter> = emptyList(),
    val mayCreate: Boolean = false,
)
