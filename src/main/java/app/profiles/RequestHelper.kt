package app.profiles

/**
 * HTTP methods and key/value row editing for requests.
 */

object RequestHelper {
    val httpMethods: List<String> = listOf("GET", "POST", "PUT", "PATCH", "DELETE")

    // ── key/value row editing ──────────────────────────────────────────────────

    /** Returns [this] with the field name at [index] replaced. */
    fun List<KeyValue>.setNameAt(index: Int, name: String): List<KeyValue> =
        mapIndexed { i, kv -> if (i == index) kv.copy(key = name) else kv }

    /** Returns [this] with the value at [index] replaced. */
    fun List<KeyValue>.setValueAt(index: Int, value: String): List<KeyValue> =
        mapIndexed { i, kv -> if (i == index) kv.copy(value = value) else kv }

    /** Returns [this] without the entry at [index]. */
    fun List<KeyValue>.removeAt(index: Int): List<KeyValue> =
        filterIndexed { i, _ -> i != index }

    /** Returns [this] with one more empty entry appended. */
    fun List<KeyValue>.appendEmpty(): List<KeyValue> = this + KeyValue("", "")

    /** The first five digits of [text] as a number of at least 1, or [fallback] when there are none. */
    fun parseLeadingInt(text: String, fallback: Int): Int {
        // Digits are gathered from anywhere in the text, so "1a2b" gives 12. Taking at most five
        // keeps the result within 99999.
        val digits = text.filter(Char::isDigit).take(5)
        // "0" becomes 1, and text without digits gives the fallback.
        return digits.toIntOrNull()?.coerceAtLeast(1) ?: fallback
    }
}
