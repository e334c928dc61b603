package account

/**
 * An account of the app under test that runs sign in with: its [userName] and
 * [password]. It prints as its user name only; the password is never shown.
 */
data class Account(
    val userName: String,
    val password: String,
) {
    /** The name to show for this account: its user name. */
    fun displayName(): String = userName

    override fun toString(): String = "Account(userName=$userName, password=***)"
}
