package app.explore;

import com.altatix.testpilot.TestAccess;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * The chat surface: send chat messages and close a chat.
 */
public interface ExploreChatService {
    /**
     * Sends one chat message and returns the reply.
     */
    public Object sendChatMessage(String name, String instance, String token, TestAccess access, String message, int maxTurns, Continuation<? super String> continuation);

    /** Ends a chat. */
    public Object closeChat(String name, Continuation<? super Unit> continuation);
}
