/*
 * A settable value with a presence flag, plus call-form accessors for both.
 */
package app.profiles

interface ValueHolder<T> {
    var value: T

    val hasValue: Boolean
}

fun <T> ValueHolder<T>.getValue(): T = value

fun <T> ValueHolder<T>.setValue(value: T) {
    this.value = value
}

fun ValueHolder<*>.hasValue(): Boolean = hasValue
