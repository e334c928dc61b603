package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

class ScreenExplorer : AsyncTransformer {

    companion object SchemaFactory {
        /** Default limits for an exploration session. */
        private val DEFAULT_BUDGET = SessionBudget(40, 50, 360000L)

        /**
         * Each character outside ASCII letters, digits, '_' and '-' becomes one '_', so length is
         * kept and dots are replaced too: "a b/c.txt" gives "a_b_c_txt".
         */
        fun sanitizeFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9_-]"), "_")

        /**
         * Every call returns the same shared instance.
         */
        fun sessionBudget(): SessionBudget {
            return DEFAULT_BUDGET
        }

        /**
         * Only role and name are required; intent may be left out.
         */
        private fun nameSchema(): JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("role", "The role, as in the tree.")
            .addStringProperty("name", "The exact name, as in the tree.")
            .addStringProperty("intent", "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.")
            .required("role", "name")
            .build()

        /**
         * The caller's property joins role and name as required; intent stays optional.
         */
        private fun fieldSchema(
            propertyName: String,
            description: String,
        ): JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("role", "The field's role, as in the tree.")
            .addStringProperty("name", "Its exact name.").addStringProperty(propertyName, description)
            .addStringProperty("intent", "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.")
            .required("role", "name", propertyName)
            .build()

        /**
         * Only path is required.
         */
        private fun pathSchema(path: String): JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("path", path)
            .addStringProperty("intent", "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.")
            .required("path")
            .build()
    }

    private val coverage = CoverageTracker()

    private class ExploreState(
        val taskId: String,
        val durationMillis: Long,
        val steps: List<WebStep>,
    ) {
        val useCaseSteps = mutableListOf<UseCaseStep>()
        val screenRequests = mutableListOf<ScreenRequest>()
        val notes = mutableListOf<String>()
        // False on creation.
        var isFinished: Boolean = false
    }

    private var cursor: CursorState? = null
}
