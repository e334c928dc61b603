package com.altatix.client.request

import java.util.Base64

/**
 * An image the developer sends with a message: its file [name], its [mediaType] ("image/png", …)
 * and its bytes as base64 [data].
 */
data class MediaAttachment(
    val name: String,
    val mediaType: String,
    val data: String,
) {
    companion object {
        /** Images one conversation may carry. */
        const val MAX_COUNT = 10

        /** Bytes one image may have. */
        const val MAX_BYTES = 5 * 1024 * 1024

        /** Bytes all the images of one conversation may have together. */
        const val MAX_TOTAL_BYTES = 20 * 1024 * 1024

        /** The image types the model reads. */
        val MEDIA_TYPES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

        /**
         * What is wrong with [attachments] taken together, or null when they can be sent: an image
         * of a type the model does not read, one that is not base64 or is empty, one over
         * [MAX_BYTES], more than [MAX_COUNT] images, or more than [MAX_TOTAL_BYTES] in all. The
         * message has no final period, so a caller may add to it.
         */
        fun problem(attachments: List<MediaAttachment>): String? {
            var total = 0L
            for (attachment in attachments) {
                val label = attachment.name.ifBlank { "An image" }
                if (attachment.mediaType.trim().lowercase() !in MEDIA_TYPES) {
                    return "$label is not an image the agent can read: send PNG, JPEG, GIF or WebP"
                }
                val bytes = runCatching { Base64.getDecoder().decode(attachment.data.trim()) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) return "$label could not be read"
                if (bytes.size > MAX_BYTES) return "$label is over ${MAX_BYTES / (1024 * 1024)} MB"
                total += bytes.size
            }
            if (attachments.size > MAX_COUNT) return "Send at most $MAX_COUNT images"
            if (total > MAX_TOTAL_BYTES) return "The images come to over ${MAX_TOTAL_BYTES / (1024 * 1024)} MB"
            return null
        }
    }
}
