package app.explore

import com.altatix.automator.web.PageElement

/**
 * Decides whether an exploring scan may click or commit a control. Each check returns a reason the
 * caller can show, and the first failing check wins, so the order of checks sets which reason is
 * reported.
 */
object ActionGuard {

    /**
     * Roles that only open or pick something. Textboxes, checkboxes and other value-holding roles
     * fall outside this set, so clickRefusal refuses them.
     */
    private val interactiveRoles: Set<String> = setOf(
        "link", "tab", "menuitem", "menuitemradio", "menuitemcheckbox",
        "option", "combobox", "treeitem", "row", "button",
    )

    /**
     * Things never done while exploring, even with the scan's own data:
     * paying, sending, publishing, inviting or signing out.
     */
    private val externalActionPattern = Regex(
        "(?i)\\b(pay|payment|purchase|buy|checkout|check ?out|place order|charge" +
            "|refund|send|resend|approve|publish|unpublish|invite|sign ?out|log ?out|logout|signout" +
            "|transfer|withdraw|deploy|share|notify|e-?mail|subscribe|unsubscribe" +
            "|upgrade|downgrade|close account|delete account|terminate|void)\\b",
    )

    /** A click that removes or mutates the underlying record. */
    private val recordChangePattern = Regex(
        "(?i)\\b(delete|remove|archive|trash|destroy|erase|purge|edit|update" +
            "|rename|move|cancel|revoke|deactivate|disable|reset|mark" +
            "|clear|discard|restore|unassign|disconnect)\\b",
    )

    /** A button label that saves a record or applies a change. */
    private val commitVerbPattern = Regex(
        "(?i)\\b(save|submit|create|add|confirm|reject|accept|decline" +
            "|apply|assign|connect|import|upload|sync|run|execute|merge" +
            "|duplicate|generate|regenerate|rotate|register|sign ?up|book" +
            "|reserve|claim|redeem|complete|finish|post|commit|done|ok|yes|continue|next)\\b",
    )

    /**
     * Controls whose label says they open more rather than act: menus,
     * filters, disclosures and peeks. A button matching this is an opener
     * even when the code and the accessible-state hints say nothing.
     */
    private val containerLabelPattern = Regex(
        "(?i)^\\s*(more|more actions|more options|actions|options|menu|open menu" +
            "|filters?|sort|view|details|open|show|expand|toggle|columns" +
            "|preview|see (all|more)|…|⋯|⋮|\\.\\.\\.)\\b" +
            "|\\b(menu|options|details|filters?)\\s*$",
    )

    /**
     * Why a click on a candidate control must not be made, or null if it
     * may.
     */
    fun clickRefusal(
        role: String,
        label: String,
        pageElement: PageElement,
        pageHost: String,
        pagePath: String,
        dialog: Boolean,
    ): String? {
        // This check runs first, so a value-holding control is always sent to type, select or
        // check, whatever its label says.
        if (role !in interactiveRoles) {
            return "Only links, tabs, menu items, options, comboboxes, rows and " +
                "buttons that open something are clicked; a $role holds a value: " +
                "use type, select or check."
        }
        // Runs before the disabled check, so a greyed-out "Pay" still reports this reason. The
        // word bounds keep "Repayment" from matching "pay".
        if (externalActionPattern.containsMatchIn(label)) {
            return "\"$label\" reads as something never done while exploring " +
                "(paying, sending, publishing, inviting, signing out)."
        }
        if (pageElement.disabled) return "\"$label\" is disabled."
        // Saving, submitting or changing data goes through commit instead.
        if (recordChangePattern.containsMatchIn(label)) {
            return "\"$label\" would save, send a form or change data: use commit, " +
                "which checks the data is the scan's own."
        }
        // A submit is a form's save.
        if (pageElement.submits) {
            return "\"$label\" would save, send a form or change data: use commit, " +
                "which checks the data is the scan's own."
        }
        // A button whose label saves or applies a change.
        if (role == "button" && commitVerbPattern.containsMatchIn(label)) {
            // The list includes next, continue, ok and yes, so such buttons also go through
            // commit. Links, tabs and other roles are not checked against this list.
            return "\"$label\" would save, send a form or change data: use commit, " +
                "which checks the data is the scan's own."
        }
        // A link that leaves the app or points at a file is refused;
        // fragments and javascript: stubs are not checked here.
        pageElement.href?.let { raw ->
            val broken = raw.startsWith("#") || raw.startsWith("javascript:", ignoreCase = true)
            if (!broken) {
                // classifyHref also gets the label. A null result refuses the click, and any other
                // result lets it continue.
                val link = UrlNormalizer.classifyHref(
                    pageHost, UrlPathNormalizer.stripFragment(pagePath), raw, label,
                )
                if (link == null) {
                    return "\"$label\" leads off the app, to a file, or signs out."
                }
            }
        }
        // A plain button is only clicked when the page, the code or its
        // label says it opens something.
        if (role == "button" &&
            pageElement.role in setOf("button", null) &&
            pageElement.tag != "summary" &&
            !dialog &&
            !hasPopupState(pageElement) &&
            !containerLabelPattern.containsMatchIn(label)
        ) {
            // A plain button passes if any one opener hint is present: an ARIA role other than
            // button, a summary disclosure, being inside a dialog, popup state, or an opener
            // label. Only role "button" can reach this refusal.
            return "\"$label\" is a button that neither the page " +
                "(aria-haspopup, aria-expanded, aria-controls) nor the code says " +
                "opens something, so it may act. If it saves or changes data, use commit."
        }
        // Null means the click may be made.
        return null
    }

    /** Accessibility hints that a button opens a popup or other content. */
    private fun hasPopupState(pageElement: PageElement): Boolean =
        pageElement.hasPopup != null || pageElement.expanded != null || pageElement.controls != null

    /**
     * Why a commit on a control must not be made, or null if it may. A
     * record-changing control needs the scan's token in its label or
     * around it; anything else needs the token typed on the screen or
     * shown near the control.
     */
    fun commitRefusal(
        label: String,
        pageElement: PageElement,
        token: String,
        inTarget: Boolean,
        templated: Boolean,
    ): String? {
        // The same list as for clicks. Neither the token nor a templated scan lifts it.
        if (externalActionPattern.containsMatchIn(label)) {
            return "\"$label\" reads as something never done while exploring " +
                "(paying, sending, publishing, inviting, signing out), even with " +
                "the scan's own data."
        }
        if (pageElement.disabled) return "\"$label\" is disabled."
        // Without a template, every commit that passed the external and disabled checks is refused
        // here.
        if (!templated) {
            return "This scan is read-only: walk the use case up to " +
                "\"$label\", then note it as reached to commit."
        }
        // This is a plain substring match. A null around counts as not showing the token.
        val screenVisible = label.contains(token) ||
            pageElement.around?.contains(token) == true
        // For a record change, having typed the token on the screen is not enough. The token must
        // show in the label or around the control.
        if (recordChangePattern.containsMatchIn(label)) {
            if (screenVisible) return null
            return "\"$label\" changes or removes a record, and the row, card or dialog " +
                "it is in does not show the scan's token $token: only the scan's own " +
                "records are changed."
        }
        // Any other commit passes if the token was typed on this screen or is visible.
        if (!inTarget && !screenVisible) {
            return "Nothing of the scan's own was typed on this screen: type a value " +
                "with {run} in it (it becomes $token) before \"$label\", so what is " +
                "made is the scan's."
        }
        return null
    }
}
