/*
 * Pairs a scan configuration with a suspending handler for scan events.
 */
package app.explore

import com.altatix.automator.scan.ScanConfig

class ScanFlow(
    val config: ScanConfig,
    val handler: suspend (ScanEvent) -> Unit,
)
