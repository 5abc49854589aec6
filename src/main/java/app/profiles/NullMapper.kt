/*
 * A single shared function object that ignores its argument and always returns null.
 */
package app.profiles

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
