package app.explore

/** An error a person can act on, such as AI being off; [code] names the kind for the screen. */
class UserFacingError(val code: String, override val message: String) : RuntimeException(message)
