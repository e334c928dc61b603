package app.explore

/** A tool's refusal or failure that the model can act on: its message goes back to the model as the tool's result. */
class ToolError(message: String) : RuntimeException(message)
