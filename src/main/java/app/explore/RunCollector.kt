/*
 * Collects run updates from a flow: each emission replaces the shared reference's value and the
 * run stored in the session entry at entryIndex.
 */
package app.explore

import com.altatix.client.response.TestChatRun
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@Suppress("RedundantSuspendModifier")
class RunCollector(
    private val runRef: Ref.ObjectRef<TestChatRun>,
    private val session: TestChatSession,
    private val entryIndex: Int,
) : FlowCollector<TestChatRun> {

    override suspend fun emit(run: TestChatRun) {
        runRef.element = run
        session.updateEntry(entryIndex) { it.copy(run = run) }
    }
}
