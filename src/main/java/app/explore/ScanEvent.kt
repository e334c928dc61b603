package app.explore

/** The scan events, as the explorer's classes name them (they use it without an import). */
typealias ScanEvent = com.altatix.automator.scan.ScanEvent
