package app.explore

import com.altatix.testpilot.TestAccess

/**
 * The chat surface: send chat messages and close a chat.
 */
interface ExploreChatService {
    /**
     * Sends one chat message and returns the reply.
     * It opens [path] of [origin] in chat [key]'s browser, with [access], and answers what it shows
     * ([region] of it, its [page]).
     */
    suspend fun sendChatMessage(key: String, origin: String, path: String, access: TestAccess?, region: String?, page: Int): String

    /** Ends a chat. */
    suspend fun closeChat(key: String)
}
