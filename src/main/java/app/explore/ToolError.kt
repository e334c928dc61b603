package app.explore

/** The explorer's name for a refused tool call. */
typealias BadInputException = ToolError

/** The engineer's and the chat's name for it. */
typealias ToolException = ToolError

/** A tool's refusal or failure that the model can act on: its message goes back to the model as the tool's result. */
class ToolError(message: String) : RuntimeException(message)
