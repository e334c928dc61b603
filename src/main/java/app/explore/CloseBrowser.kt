/*
 * Runs the blocking browser close on the IO dispatcher, interruptible if the coroutine is
 * cancelled.
 */
package app.explore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Suppress("BlockingMethodInNonBlockingContext")
private suspend fun closeBrowser(browser: Browser) {
    runInterruptible(Dispatchers.IO) { browser.close() }
}
