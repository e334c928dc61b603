package app.explore;

import com.altatix.client.response.TestChatRun;
import com.altatix.client.response.TestChatWatch;
import com.altatix.testpilot.TestAccess;

import kotlinx.coroutines.flow.Flow;

/**
 * Runs one chat turn and exposes its progress as a flow of {@link TestChatRun}s.
 */
public interface ChatRunWatcher {
	/**
	 * Not a suspend function, so it returns the flow without waiting for the turn to run.
	 */
	public Flow<TestChatRun> watchChat(String name, String useCasesJson, String message, TestAccess access, TestChatWatch watch);
}
