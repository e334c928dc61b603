package app.explore

import com.altatix.automator.scan.Persona
import tools.jackson.databind.JsonNode

/** Keep a persona in the ledger; a persona without evidence is refused. */
internal fun EngineerSession.keepPersona(node: JsonNode): String {
    val evidence = JsonArgs.list(node, "evidence")
    // An empty evidence list refuses the persona before any other field is read, so nothing
    // reaches the ledger.
    if (evidence.isEmpty()) {
        throw ToolError("A persona needs evidence from the code or the documents: file:line.")
    }
    ledger.add(
        Persona(
            name = JsonArgs.string(node, "name"),
            role = JsonArgs.optionalString(node, "role"),
            goals = JsonArgs.list(node, "goals"),
            evidence = evidence,
            blocked = JsonArgs.optionalString(node, "blocked"),
        ),
    )
    // The name is read again only for the reply.
    return "Kept the persona ${JsonArgs.optionalString(node, "name")}."
}
