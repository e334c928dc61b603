package com.altatix.testpilot.agent.engineer

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.webexplore.ProductMap

/**
 * What the drafted use cases cover of a [ProductMap] while the engineer drafts
 * them. The map's parts are the start screen's navigation links and named
 * controls and the backend's areas; each gets a use case or is skipped with a
 * reason, and done is refused while any has neither.
 */
class MapCoverage(private val map: ProductMap) {
    private class Part(val kind: String, val name: String, val label: String, val url: String? = null) {
        val coveredBy = mutableListOf<String>()
        var skipped: String? = null
        val missing: Boolean get() = coveredBy.isEmpty() && skipped == null
    }

    private val parts: List<Part> =
        map.navigationLinks().map { Part("link", it.name, "navigation link \"${it.name}\" (${it.url})", it.url) } +
            map.extraControlNames().map { Part("control", it, "start-screen control \"$it\"") } +
            map.groupEndpointsByArea().map { Part("area", it.name, "backend area \"${it.name}\" (${it.endpoints} endpoints)") }

    /**
     * Records what [useCase] covers: the links and controls it is reached [from]
     * (by their names on the map), the link its feature or start path belongs
     * to, and the areas its [evidence] (file:line, METHOD /path) lies in.
     */
    @Synchronized
    fun recordCoverage(useCase: UseCaseCoverage, from: List<String>, evidence: List<String>) {
        val names = from.map(::plainName)
        val areas = evidence.mapNotNull { map.resolveRoute(it) }.toSet()
        for (part in parts) {
            val covered = when (part.kind) {
                "link" -> names.any { it.equals(part.name, ignoreCase = true) } ||
                    useCase.feature?.trim().equals(part.name, ignoreCase = true) ||
                    startsUnder(useCase.start, part.url)
                "control" -> names.any { it.equals(part.name, ignoreCase = true) }
                else -> part.name in areas
            }
            if (covered && useCase.id !in part.coveredBy) part.coveredBy += useCase.id
        }
    }

    /** Marks the part [name]d as holding no use case, for the reason [why]; the answer goes to the model. */
    @Synchronized
    fun skipPart(name: String, why: String): String {
        val wanted = plainName(name)
        val named = parts.filter { it.name.equals(wanted, ignoreCase = true) }
        if (named.isEmpty()) {
            return "The product map has no part named \"$name\". Parts still without a use case: " +
                uncoveredParts().joinToString("; ").ifEmpty { "none" } + "."
        }
        val open = named.filter { it.coveredBy.isEmpty() }
        if (open.isEmpty()) {
            return "\"$wanted\" already has a use case (${named.flatMap { it.coveredBy }.distinct().joinToString()})."
        }
        open.forEach { it.skipped = why.trim() }
        return "Skipped ${open.joinToString { it.label }}: ${why.trim()}. ${remaining()}"
    }

    /** The parts with neither a use case nor a reason to skip them, as the map names them. */
    @Synchronized
    fun uncoveredParts(): List<String> = parts.filter { it.missing }.map { it.label }

    /** What the drafts still miss, for the model to see on each turn. */
    @Synchronized
    fun describeUncovered(): String {
        val open = uncoveredParts()
        if (open.isEmpty()) return "Nothing: every part of the product map has a use case or was skipped."
        return buildString {
            appendLine(
                "${open.size} of the map's ${parts.size} parts have no use case yet. Draft theirs, or " +
                    "skip_part one that holds none, with why:",
            )
            open.forEach { appendLine("- $it") }
        }.trimEnd()
    }

    /** Why done is refused while parts of the map have no use case; null once every part is accounted for. */
    @Synchronized
    fun doneRefusal(): String? {
        val open = uncoveredParts()
        if (open.isEmpty()) return null
        return "Not done yet: ${open.size} parts of the product map have no use case: ${open.joinToString("; ")}. " +
            "Draft their use cases, or skip_part one that holds none, with why."
    }

    private fun remaining(): String {
        val left = parts.count { it.missing }
        return if (left == 0) "Every part of the map is accounted for." else "$left parts of the map still have no use case."
    }

    private companion object {
        private val QUOTED = Regex("\"([^\"]+)\"")

        /** A name as the model gives it, without a role or quotes around it: `button "Ask"` → `Ask`. */
        fun plainName(text: String): String =
            QUOTED.find(text)?.groupValues?.get(1)?.trim() ?: text.substringBefore(" → ").trim()

        /** Whether a use case starting at [start] starts at the link's [url] or below it. */
        fun startsUnder(start: String?, url: String?): Boolean {
            if (start == null || url == null) return false
            val base = url.trimEnd('/')
            return start == url || (base.isNotEmpty() && start.startsWith("$base/"))
        }
    }
}
