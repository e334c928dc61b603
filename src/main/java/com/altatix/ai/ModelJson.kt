package com.altatix.ai

/** Reads the JSON out of a model's reply. */
object ModelJson {
    /** A fenced block: ``` or ```json, then its body up to the closing fence. */
    private val FENCE = Regex("```([A-Za-z]*)[ \\t]*\\r?\\n?(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /**
     * The JSON in a model's reply, which may wrap it in prose or a ```json fence.
     * The body of the first ```json (or untagged) fence wins; else a reply that
     * is itself an object or array; else the first whole `{…}` in the prose. Null
     * when there is none. The text is not parsed here, so it may still fail to.
     */
    fun extractJson(text: String): String? {
        FENCE.findAll(text)
            .firstOrNull { (it.groupValues[1].isEmpty() || it.groupValues[1].equals("json", ignoreCase = true)) && it.groupValues[2].isNotBlank() }
            ?.let { return it.groupValues[2].trim() }
        val trimmed = text.trim()
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            closingIndex(trimmed, 0).takeIf { it >= 0 }?.let { return trimmed.substring(0, it + 1) }
        }
        var from = 0
        while (true) {
            val start = text.indexOf('{', from)
            if (start < 0) return null
            val end = closingIndex(text, start)
            if (end >= 0) return text.substring(start, end + 1)
            from = start + 1
        }
    }

    /** Where the object or array opened at [start] closes, or -1 when it does not; brackets in strings are not counted. */
    private fun closingIndex(text: String, start: Int): Int {
        val open = ArrayDeque<Char>()
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> open.addLast('}')
                '[' -> open.addLast(']')
                '}', ']' -> {
                    if (open.removeLastOrNull() != c) return -1
                    if (open.isEmpty()) return i
                }
            }
        }
        return -1
    }
}
