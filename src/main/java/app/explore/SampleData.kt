package app.explore

import java.util.UUID

/** The scan's names for the maker of run tokens. */
typealias ScanToken = SampleData
typealias SessionNames = SampleData

/**
 * Pure sample-value and run-token logic for filling form fields.
 */
object SampleData {

    /** The value to type into a field of [type], or null when no safe sample exists. */
    fun sampleValue(type: String, attributes: Map<String, String>): String? {
        // No generic sample is known to satisfy an arbitrary pattern, so the field is left
        // unfilled.
        if (attributes["pattern"] != null) return null
        return when (type.lowercase()) {
            "email" -> "e2e.{run}@example.test"
            "password" -> "E2e-{run}-Passw0rd!"
            "url" -> "https://example.test/{run}"
            "tel" -> "+15550100"
            "number", "range" -> {
                val min = attributes["min"]?.toDoubleOrNull()
                val max = attributes["max"]?.toDoubleOrNull()
                when {
                    // The midpoint is truncated: min 1, max 10 gives 5.5, typed as "5".
                    min != null && max != null -> ((min + max) / 2).toLong().toString()
                    min != null -> (min.toLong() + 1).toString()
                    // With max 0, the result -1 is raised to "0".
                    max != null -> (max.toLong() - 1).coerceAtLeast(0).toString()
                    else -> "1"
                }
            }
            "date", "time", "week", "month", "datetime-local",
            "file", "checkbox", "radio", "color", "select" -> null
            else -> textSample(attributes)
        }
    }

    private fun textSample(attributes: Map<String, String>): String? {
        val base = "E2E {run}"
        // 9 - 5 + 6 = 10, the length of base once a 6-character token replaces {run}.
        val contributed = base.length - "{run}".length + 6 // minted runs are 6 chars
        val minLength = attributes["minLength"]?.toIntOrNull() ?: 0
        val maxLength = attributes["maxLength"]?.toIntOrNull()
        // E.g. maxLength 9 cannot hold the 10-character value.
        if (maxLength != null && maxLength < contributed) return null
        if (minLength > contributed) {
            // minLength 15 gives 10 + 1 space + 4 "x" = 15. When minLength is 11, the filler would
            // be empty and is forced to one "x", giving 12.
            val filler = "x".repeat(minLength - contributed - 1).ifEmpty { "x" }
            return "$base $filler"
        }
        return base
    }

    // The scan's names for [randomToken].
    fun newToken(): String = randomToken()
    fun next(): String = randomToken()

    /**
     * The token that stands in for {run}.
     */
    fun randomToken(): String = UUID.randomUUID().toString().replace("-", "").take(6)

    /**
     * Inserts the run token into a filled value.
     */
    fun fillRunToken(template: String?, runToken: String): String? =
        template?.replace("{run}", runToken)
}
