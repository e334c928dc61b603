package app.explore

/** The engineer's and the chat's name for a refused tool call. */
typealias ToolException = ToolError

/** A tool's refusal or failure that the model can act on: its message goes back to the model as the tool's result. */
class ToolError(message: String) : RuntimeException(message)
