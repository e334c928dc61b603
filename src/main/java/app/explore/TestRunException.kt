/*
 * An unchecked exception that carries an integer code beside its message.
 */
package app.explore

class TestRunException(val code: Int, override val message: String) : RuntimeException(message)
