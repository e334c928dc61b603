package app.explore

import com.altatix.automator.scan.AriaNode
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Walks a web app one screen at a time through the tools the model calls.
 */
class ScreenExplorer(
    private val llm: Browser,
    private val scanner: DomainScanner,
    private val journal: Journal,
) : Explorer {
    /**
     * url, tree and nodes start empty and are replaced by observePage; of the three, only url can
     * keep its previous value across a look.
     */
    private var url = ""
    private var tree = ""
    private var nodes: List<AriaNode> = emptyList()
    /**
     * Starts null, so anything that reads it must handle having no session.
     */
    private var session: ToolSession? = null

    /**
     * Builds a fresh list on each call. Every runner is handed this explorer, so all tools read
     * and update the same url, tree, nodes and session. The page tools from open through viewport
     * pass true as a fourth argument; look and the begin, note and ask tools leave it to
     * ToolSpec's default.
     */
    private fun toolSpecs(): List<ToolSpec> {
        return listOf(
            ToolSpec(
                "look", "Look at the page again: where it is, its tree (compacted: runs of rows folded; name a region and a page to see more of one), its requests, and the engineer's map of what the code renders here. First line: what it shows.",
                JsonObjectSchema.builder()
                    .addStringProperty("region", "A part of the page by its line in the tree: `table`, `list \"Clients\"`, `dialog \"New client\"`.")
                    .addIntegerProperty("page", "The page of that region's rows, from 1.").build(),
            ) { args -> lookRunner(this, args) },
            ToolSpec(
                "open", "Open a path of the app, as typing it in the address bar.",
                pathSchema("The path, from /: /clients?status=open."),
                true,
            ) { args -> openRunner(this, args) },
            ToolSpec(
                "click", "Click a link, tab, menu item, option, combobox, row, or a button that opens something, by its role and exact name from the tree. To save, create, edit or remove, use commit.",
                elementSchema(),
                true,
            ) { args -> clickRunner(this, args) },
            ToolSpec(
                "type", "Type text into a field (textbox, searchbox, combobox, spinbutton), replacing what it holds. {run} becomes the scan's token. Nothing is sent.",
                fieldSchema("text", "The text; {run} becomes the scan's token."),
                true,
            ) { args -> typeRunner(this, args) },
            ToolSpec(
                "select", "Choose an option in a select box.",
                fieldSchema("option", "The option's label."),
                true,
            ) { args -> selectRunner(this, args) },
            ToolSpec(
                "press",
                "Press a key: Enter, Tab, Escape, ArrowDown, ArrowUp, ArrowLeft, ArrowRight, Home, End, PageDown, PageUp, Space; in a field when its role and name are given.",
                JsonObjectSchema.builder()
                    .addStringProperty("key", "The key.")
                    .addStringProperty("role", "The field's role, when the key goes to one.")
                    .addStringProperty("name", "The field's exact name.")
                    .addStringProperty("intent", "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.")
                    .required("key").build(),
                true,
            ) { args -> pressRunner(this, args) },
            ToolSpec(
                "history", "Go back, forward, or reload the page (to see whether what you did persisted).",
                JsonObjectSchema.builder()
                    .addEnumProperty("move", listOf("back", "forward", "reload"))
                    .required("move").build(),
                true,
            ) { args -> historyRunner(this, args) },
            ToolSpec(
                "verify", "Check what the page shows now: text shown, an element by role and name, or the address containing something. A walked use case ends with one. Recorded as a check of the use case's test.",
                JsonObjectSchema.builder()
                    .addStringProperty("text", "Text that must be shown.")
                    .addStringProperty("role", "An element's role.")
                    .addStringProperty("name", "Its exact name.")
                    .addStringProperty("url", "Text the address must contain.")
                    .addStringProperty("intent", "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.")
                    .build(),
                true,
            ) { args -> verifyRunner(this, args) },
            ToolSpec(
                "commit", "Save, create, submit, edit or remove: a button that changes data, clicked only when the data is the scan's own (made with {run}, or its row shows the token). Pay, send, publish, invite and sign out are never done.",
                elementSchema(),
                true,
            ) { args -> commitRunner(this, args) },
            ToolSpec(
                "check", "Tick a checkbox, radio or switch.",
                elementSchema(),
                true,
            ) { args -> checkRunner(this, args) },
            ToolSpec(
                "uncheck", "Untick a checkbox or switch.",
                elementSchema(),
                true,
            ) { args -> uncheckRunner(this, args) },
            ToolSpec(
                "upload", "Give a file field a small file the engine makes: png, pdf or csv.",
                JsonObjectSchema.builder()
                    .addStringProperty("role", "The file field's role (often button).")
                    .addStringProperty("name", "Its exact name or label.")
                    .addEnumProperty("kind", listOf("png", "pdf", "csv"))
                    .required("name", "kind").build(),
                true,
            ) { args -> uploadRunner(this, args) },
            ToolSpec(
                "scroll", "Scroll the page, or a named container, to its end, a few times: lists that load more grow.",
                JsonObjectSchema.builder()
                    .addStringProperty("role", "A container's role, to scroll it instead of the page.")
                    .addStringProperty("name", "Its exact name.").build(),
                true,
            ) { args -> scrollRunner(this, args) },
            ToolSpec(
                "hover", "Hover an element: tooltips, hover menus.",
                elementSchema(),
                true,
            ) { args -> hoverRunner(this, args) },
            ToolSpec(
                "viewport", "Resize the window: 390×844 is a phone, 1280×800 the usual.",
                JsonObjectSchema.builder()
                    .addIntegerProperty("width", "Width in pixels.")
                    .addIntegerProperty("height", "Height in pixels.")
                    .required("width", "height").build(),
                true,
            ) { args -> viewportRunner(this, args) },
            ToolSpec(
                "begin_use_case", "Start walking one use case: what a person does here, in their words (\"Create a client\"). The steps from now on are its own until note_use_case.",
                JsonObjectSchema.builder()
                    .addStringProperty("title", "The use case, as a person would say it.")
                    .addStringProperty("persona", "Whose use case, when you act as a persona.")
                    .required("title").build(),
            ) { args -> beginUseCaseRunner(this, args) },
            ToolSpec(
                "note_use_case", "End the use case being walked: what you observed (where it went, what it showed, its requests), and how far it got.",
                JsonObjectSchema.builder()
                    .addStringProperty("observed", "What happened, as seen.")
                    .addEnumProperty("state", listOf("walked", "reached-to-commit", "blocked"))
                    .addStringProperty("why", "For reached-to-commit or blocked: why it stopped.")
                    .required("observed", "state").build(),
            ) { args -> noteUseCaseRunner(this, args) },
            ToolSpec(
                "note_bug", "Note a bug: something the app does that a person would not expect. Say what you did and what you saw.",
                JsonObjectSchema.builder()
                    .addStringProperty("what", "What you did, what you expected, what you saw.")
                    .required("what").build(),
            ) { args -> noteBugRunner(this, args) },
            ToolSpec(
                "note_screen", "Say what the screen you are on is for, in a sentence.",
                JsonObjectSchema.builder()
                    .addStringProperty("purpose", "What a person comes here to do.")
                    .required("purpose").build(),
            ) { args -> noteScreenRunner(this, args) },
            ToolSpec(
                "ask_engineer", "Ask the engineer, who reads the app's code: where a feature lives, what a screen is for, what condition shows a hidden part, what a rule is, whether what you saw is a bug.",
                JsonObjectSchema.builder()
                    .addStringProperty("question", "One question, with where you are and what you saw.")
                    .required("question").build(),
            ) { args -> askEngineerRunner(this, args) },
        )
    }

    // Re-reads the page and its requests, then describes the screen.
    private suspend fun observePage(trigger: String, sweep: Int): String {
        // The look comes first because tree, nodes and url are all derived from this one result.
        val look = llm.look()
        tree = look.outline
        // nodes is parsed from the new outline straight after tree is replaced, so the two always
        // come from the same look once this method has run.
        nodes = AriaOutline.parse(tree)
        // When appPath gives null for the address just seen, url keeps its last value, so the
        // description still names the last known path of the app; before any path has been found
        // it stays the empty string it started as.
        url = appPath(look.url) ?: url
        // Read only after the look; its blocked list goes to the description alone, not to
        // recordRequests.
        val traffic = llm.traffic()
        // Requests are recorded before the screen is described, and from the same traffic read
        // that describeScreen reports, so the journal and the description agree on what was sent.
        recordRequests(traffic.requests)
        // The heading uses url as updated above, the app path rather than the raw address, and
        // passes trigger and sweep on unchanged.
        return describeScreen("Looked at $url", look.title, trigger, sweep, traffic.requests, traffic.blocked)
    }
}
