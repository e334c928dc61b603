package app.explore

import com.altatix.automator.scan.UseCaseCoverage

// Orders use cases not yet walked to a verdict before the ones that were.
internal class UseCaseOrder : Comparator<UseCaseCoverage> {
    /**
     * false sorts before true, so cases not walked to a verdict come first.
     */
    override fun compare(a: UseCaseCoverage, b: UseCaseCoverage): Int {
        val aWalked = a.state == "walked" && a.verdict != null
        val bWalked = b.state == "walked" && b.verdict != null
        return compareValues(aWalked, bWalked)
    }
}
