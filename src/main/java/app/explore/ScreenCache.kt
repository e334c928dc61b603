package app.explore

import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.screen.KeptScreen
import com.altatix.testpilot.facts.OutlineNode
import com.altatix.testpilot.facts.ScreenAlignment
import com.altatix.testpilot.facts.ScreenOutline
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The screens a scan has kept, shared across its branches and bounded by
 * [maxScreens], together with the transitions already walked and the
 * outline and known nodes of each screen.
 */
class ScreenCache(
    private val maxScreens: Int,
    /** Keys to URLs; each becomes a screen reached by navigating there. */
    initial: Map<String, String> = emptyMap(),
    /** Screens already kept, added over the initial ones. */
    existing: Map<String, KeptScreen> = emptyMap(),
) {
    /**
     * Guards screens only. The other maps are concurrent and are used without it.
     */
    private val storeLock = Mutex()

    /**
     * Neither initial nor existing screens are checked against maxScreens, so the cache can start
     * at or over the limit.
     */
    private val screens: LinkedHashMap<String, KeptScreen> =
        LinkedHashMap<String, KeptScreen>().apply {
            initial.forEach { (key, url) ->
                put(key, KeptScreen(url, 0, listOf(
                    WebStep("navigate", null, null, UrlPathNormalizer.stripFragment(url)),
                )))
            }
            // An existing screen under the same key as an initial one replaces it.
            putAll(existing)
        }

    // The screen count, readable without taking the lock.
    private val screenCount = AtomicInteger(screens.size)
    /**
     * Transitions are keyed by the joined "from→to" string.
     */
    private val transitions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Starts at 0. Each call returns a distinct number, even across concurrent branches.
     */
    private val sequence = AtomicInteger()

    /** The outline built for each screen key. */
    private val outlines = ConcurrentHashMap<String, ScreenOutline>()

    /** The nodes observed on each screen key, by any branch. */
    private val knownNodes = ConcurrentHashMap<String, MutableSet<OutlineNode>>()

    /** Number of screens kept. */
    val size: Int get() = screenCount.get()

    /**
     * Read without the lock, so it may lag a concurrent addScreen.
     */
    val isFull: Boolean get() = screenCount.get() >= maxScreens

    suspend fun getScreen(key: String): KeptScreen? =
        storeLock.withLock { screens[key] }

    /** True only if the screen was new and added under the screen limit. */
    suspend fun addScreen(key: String, screen: KeptScreen): Boolean =
        storeLock.withLock {
            // A duplicate key leaves the stored screen unchanged.
            if (screens.containsKey(key) || screens.size >= maxScreens) return false
            screens[key] = screen
            // Set inside the lock, so the count follows each addition to screens.
            screenCount.set(screens.size)
            true
        }

    /**
     * Record `from → to`. Returns true on first sighting, false on a
     * repeat.
     */
    fun recordTransition(from: String, to: String): Boolean =
        transitions.add("$from→$to")

    /** Next branch sequence number. */
    fun nextShotNumber(): Int = sequence.getAndIncrement()

    // The explorer's names for the cache's parts.
    suspend fun find(key: String): KeptScreen? = getScreen(key)
    suspend fun keep(key: String, screen: KeptScreen): Boolean = addScreen(key, screen)
    fun count(): Int = size
    suspend fun outline(key: String, build: suspend () -> ScreenOutline): ScreenOutline = outlineFor(key, build)
    fun navigates(name: String): Boolean = hasOpenableNode(name)
    fun findings(): List<ScanFinding> = collectFindings()
    fun isFinished(): Boolean = isFull

    /** The outline of a key, built once and then shared. */
    suspend fun outlineFor(key: String, build: suspend () -> ScreenOutline): ScreenOutline =
        outlines[key] ?: build().let { built ->
            // A concurrent build loses, and the stored outline is returned.
            outlines.putIfAbsent(key, built) ?: built
        }

    /** Every node ever observed on a screen, by any branch. */
    fun addSeenNodes(key: String, nodes: Collection<OutlineNode>): Set<OutlineNode> {
        // computeIfAbsent gives every branch the same set for a key. The returned set is that live
        // set and keeps growing with later calls.
        val set = knownNodes.computeIfAbsent(key) { newNodeSet() }
        set.addAll(nodes)
        return set
    }

    /** Whether any outline has a node of this name that opens something
     *  or leads somewhere. */
    fun hasOpenableNode(name: String): Boolean =
        outlines.values.any { outline ->
            outline.nodes.any { it.name == name && (it.opens != null || it.leadsTo != null) }
        }

    /**
     * Findings for outline nodes that no screen showed: those with a
     * condition, and dialogs, tabs, tab panels and menus. Nodes already
     * observed on the screen are skipped. Screens are taken in key order.
     */
    fun collectFindings(): List<ScanFinding> = buildList {
        // Sorted by key, so findings come out in the same order however the outlines were built.
        for ((key, outline) in outlines.entries.sortedBy { it.key }) {
            // A screen with no recorded nodes has nothing skipped.
            val known = knownNodes[key].orEmpty()
            val reached = ScreenAlignment
                .align(emptyList(), emptyList(), outline)
            for (node in reached.missing) {
                // Some branch saw this node, so it is not reported.
                if (node in known) continue
                // Unseen nodes without a condition and outside these roles are not reported.
                if (node.condition != null || node.role in setOf(
                        "dialog", "tab", "tabpanel", "menu"))
                    add(ScanFinding(key,
                        "The code renders ${node.role}" +
                            node.name?.let { " \"$it\"" }.orEmpty() +
                            node.condition?.let { " when $it" }.orEmpty() +
                            "; no screen showed it.",
                        node.file, node.line, "unseen"))
            }
        }
    }

    /**
     * A concurrent set, since several branches add to the same key.
     */
    private fun newNodeSet() =
        ConcurrentHashMap.newKeySet<OutlineNode>()
}
