package app.explore

/** Signing in to the app under test failed; the message says why, in words a person can act on. */
class SignInException(message: String) : Exception(message)
