package app.explore

/** A call to the app's API that did not give what was needed; [code] is the status to answer with. */
class ApiRequestException(val code: Int, message: String) : RuntimeException(message) {
    constructor(message: String) : this(422, message)
}
