package app.explore

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.web.WebStep

class WebExplorer(
  private val browser: Browser,
  private val scanConfig: ScanConfig,
) {
  private var url: String = ""
  private var tree: String = ""
  private var nodes: List<AriaNode> = emptyList()
  private var recording: Recording? = null

  // Runs one step in the browser; a failed step is reported without being recorded.
  private suspend fun runStep(step: WebStep, label: String?): String {
    val outcome = browser.perform(step)
    outcome.problem?.let { problem ->
      return "FAILED: ${step.said()}: $problem"
    }
    recordStep(step, label ?: step.said())
    val result = exploreStep(step, step.role, outcome)
    attachStepPicture()
    return result
  }

  // Checks that a text, a named element or an address is on the screen.
  private suspend fun verify(
    text: String?,
    role: String?,
    name: String?,
    address: String?,
    label: String?,
  ): String {
    // Text wins over role and name, which win over the address. A role or a name given alone falls
    // through to the address.
    val step =
      if (text != null) {
        WebStep("see text", value = restoreRunId(text))
      } else if (role != null && name != null) {
        WebStep("see", role, restoreRunId(name))
      } else {
        if (address == null) {
          throw BadInputException("verify needs text, a role and name, or url.")
        }
        // The address is used as given, while text and name go through restoreRunId.
        WebStep("url", value = address)
      }
    val outcome = browser.perform(step)
    // The screen is read again whether or not the check passed, so the descriptions below use the
    // current outline and nodes.
    val look = browser.look()
    tree = look.outline
    nodes = AriaOutline.parse(tree)
    // Keeps the previous path when the new address gives no same-origin path.
    url = toSameOriginPath(look.url) ?: url
    if (outcome.problem == null) {
      recordStep(step, label ?: step.said())
      attachStepPicture(describeShown(step))
      return "Shown: ${step.said()}."
    }
    // A failed check is recorded, marked false, only while a recording is open.
    if (recording != null) {
      recordStep(step, label ?: step.said(), false)
      attachStepPicture(describeScreen(step))
    }
    return "Not shown: ${step.said()}: ${outcome.problem}"
  }

  // Describes what a passed check found.
  private fun describeShown(step: WebStep): String =
    when (step.action) {
      "see text" ->
        tree.lines().firstOrNull { it.contains(step.value ?: "") }?.trim()?.removePrefix("- ")
          ?: "\"${step.value}\""
      "see" -> "${step.role} \"${step.name}\""
      else -> "The address is $url"
    }

  // Describes what the screen shows instead, after a failed check.
  private fun describeScreen(step: WebStep): String =
    when (step.action) {
      "url" -> "The address is $url"
      "see" -> {
        val found =
          nodes
            .filter { it.role == step.role && it.name.isNotBlank() }
            .map { "${it.role} \"${it.name}\"" }
        // At most eight are listed. For example, eleven buttons give eight names and ", and 3
        // more".
        if (found.isEmpty()) {
          "No ${step.role} on the screen."
        } else {
          "The ${step.role}s on the screen: " + found.take(8).joinToString() +
            (if (found.size > 8) ", and ${found.size - 8} more" else "")
        }
      }
      else -> {
        val headings =
          nodes
            .filter { it.role == "heading" && it.name.isNotBlank() }
            .map { it.name }
        val controls =
          nodes
            .filter { AriaOutline.actionRoles().contains(it.role) && it.name.isNotBlank() }
            .map { "${it.role} \"${it.name}\"" }
        // Empty lists drop out. With neither headings nor controls, the fallback sentence is
        // returned.
        listOfNotNull(
          headings.takeIf { it.isNotEmpty() }?.let {
            "Headings: " + it.take(8).joinToString { heading -> quoteText(heading) } +
              (if (it.size > 8) ", and ${it.size - 8} more" else "")
          },
          controls.takeIf { it.isNotEmpty() }?.let {
            "To act on: " + it.take(8).joinToString() +
              (if (it.size > 8) ", and ${it.size - 8} more" else "")
          },
        ).joinToString(". ").ifEmpty { "Nothing named on the screen." }
      }
    }
}
