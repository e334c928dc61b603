package app.explore

/** Decides whether an explore may send a request. */
object ExploreRequestGuard {
    /** Methods that only read; always allowed. */
    val safeMethods = setOf("GET", "HEAD", "OPTIONS")
    private val mutatingMethods = setOf("PUT", "PATCH", "DELETE")

    /**
     * A path that reads like an action with effects beyond a single record: signing out, sending
     * something to someone, moving money or changing many records.
     */
    private val riskyPathPattern = Regex(
        // Matches spelling variants such as "sign-out" and "signout", and plural forms
        "(?i)(^|[/_.-])(log-?out|sign-?out|logoff|password|reset|verify|email|mail|send|notify|" +
            "notification|sms|invite|pay|payment|charge|refund|checkout|billing|invoice|webhook|" +
            "import|export|bulk|batch|purge|migrate|sync|seed|cron|job|broadcast|publish)s?" +
            "($|[/_.?-])",
    )

    /**
     * Whether an explore may send a request. `null` means it may be sent; otherwise the returned
     * sentence says why it must not.
     */
    fun checkRequest(
        method: String,
        path: String,
        body: String?,
        allowWrites: Boolean,
        runToken: String,
        createdIds: Set<String>,
    ): String? {
        // Case-insensitive, so "post" is handled as POST.
        val verb = method.uppercase()
        if (verb in safeMethods) return null
        // Any method other than the read methods, POST, PUT, PATCH and DELETE is refused, even
        // when writes are allowed.
        if (verb != "POST" && verb !in mutatingMethods) return "$verb is not a method an explore sends."
        if (!allowWrites) return "This explore only reads: $verb is not sent. Explore again with " +
            "records allowed to try writes."
        // Only the path is checked, not the query string
        val subject = path.substringBefore('?')
        if (verb == "POST") {
            // A word must have a separator or an end on both sides, so "/api/payments/1" matches
            // but "/display" does not.
            val risky = riskyPathPattern.containsMatchIn(subject)
            if (risky) return "POST $subject is not sent while exploring: it may sign out, send " +
                "something to someone, move money or change many records. Read its code instead."
            // A non-blank body must carry the run token so its record can be told apart
            if (!body.isNullOrBlank() && runToken !in body) return "A POST carries the run " +
                "token, so its record is told apart from real ones: put {run} in a text field " +
                "(a name, a title, a note)."
            return null
        }
        // PUT / PATCH / DELETE may only touch a record this explore made: some path segment must
        // be an id a POST of this explore answered with.
        else {
            // Empty segments from leading or doubled slashes are dropped. A whole segment must
            // equal an id, so "/items/42" matches "42" but "/items/420" does not.
            val touched = subject.split('/').filter(String::isNotEmpty)
                .any { word -> word in createdIds }
            // With no ids made yet, every PUT, PATCH and DELETE is refused.
            if (!touched) return "$verb changes only a record this explore made: its path must " +
                "name an id a POST of this explore answered with" +
                (if (createdIds.isEmpty()) " (none yet)" else ": ${createdIds.joinToString()}") +
                "."
            return null
        }
    }
}
