package app.explore

import com.altatix.ai.session.LiveBlock
import com.altatix.testpilot.agent.engineer.MapCoverage
import com.altatix.testpilot.agent.webexplore.ProductMap

/** The live blocks: the product map, what the drafts still miss, the scan's ledger. */
internal class LiveBlocksBuilder(
    private val map: ProductMap,
    private val coverage: MapCoverage,
    private val engineer: EngineerSession,
) {
    /**
     * The three sources are read in this order, one after another; if any read throws, no blocks
     * are returned.
     */
    suspend fun collect(): List<LiveBlock> =
        listOf(
            LiveBlock("The product map", map.describeProduct(), 20),
            LiveBlock("What the drafts still miss", coverage.describeUncovered(), 15),
            LiveBlock("The scan's ledger", engineer.ledger.summarize(), 10),
        )
}
