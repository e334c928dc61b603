package app.explore

import com.altatix.ai.ModelChoice
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatResponse
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * One test conversation, kept in memory: its [state] as the client sees it, the project folder
 * [root] the agent reads, and what its turns keep between them.
 */
class TestChatSession(response: TestChatResponse, val root: String) {
    val state = MutableStateFlow(response)

    /** The images sent over the whole conversation. */
    @Volatile var attachments: List<MediaAttachment> = emptyList()

    /** The model the developer chose last. */
    @Volatile var model: ModelChoice? = null

    /** The agent's turn or the run going on; stopChat cancels it. */
    @Volatile var job: Job? = null

    /** True from a confirmed plan until its spec has run: the spec may still change what it expects. */
    @Volatile var isLive: Boolean = false

    /** The fixes used since the plan was confirmed or a fix was asked for. */
    @Volatile var fixesUsed: Int = 0

    /** The spec kept last (a draft, or the one that ran) and the plan it was drafted for. */
    @Volatile var draftSpec: String? = null
    @Volatile var draftPlan: TestChatPlan? = null

    // The plan handler's names for the draft and its plan.
    var specText: String?
        get() = draftSpec
        set(value) { draftSpec = value }
    var plan: TestChatPlan?
        get() = draftPlan
        set(value) { draftPlan = value }

    /** Null until a spec ran; then whether the last run passed. */
    @Volatile var confirmed: Boolean? = null

    /** The files the agent read, relative to [root]. */
    val readFiles: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** What each page the agent looked at showed, by path. */
    val pages: MutableMap<String, String> = ConcurrentHashMap()

    /** What to do once the current turn has ended. */
    @Volatile var pendingAction: (() -> Unit)? = null

    /** Adds [entry] to the transcript under its index, which it answers. */
    fun appendEntry(entry: TestChatEntry): Int {
        var index = 0
        state.update {
            index = it.entries.size
            it.copy(entries = it.entries + entry.copy(id = index))
        }
        return index
    }

    /** Rewrites the transcript's entry at [index]. */
    fun updateEntry(index: Int, change: (TestChatEntry) -> TestChatEntry) =
        state.update { it.copy(entries = it.entries.mapIndexed { i, entry -> if (i == index) change(entry) else entry }) }

    fun updateResponse(change: (TestChatResponse) -> TestChatResponse) = state.update(change)
}
