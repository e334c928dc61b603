package com.altatix.testpilot.knowledge

/**
 * One step of a trace: its text and, if the text cites one as `file:line`, the cited file and line.
 */
data class TracePart(
    val text: String,
    val file: String? = null,
    val line: Int? = null,
) {
    companion object {
        /** Takes the first `file.ext:line` in [text], if one is there. */
        fun parse(text: String): TracePart {
            // With no citation, file and line stay null.
            val hit = CITED.find(text) ?: return TracePart(text)
            // A line number too large for Int leaves line null but still keeps the file.
            return TracePart(text, hit.groupValues[1], hit.groupValues[2].toIntOrNull())
        }

        private val CITED = Regex("""([\w./@-]+\.\w+):(\d+)""")
    }
}
