package app.explore

import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.Content

internal class ToContentsStage {
    // Attachments are not turned into message contents here.
    internal suspend fun toContents(attachments: List<MediaAttachment>): List<Content> {
        // Every call returns an empty list, whatever attachments are passed.
        return emptyList()
    }
}
