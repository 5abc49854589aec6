/*
 * One formatted JSON line: nesting depth, text, and dotted value path, or null.
 */
package app.profiles

data class JsonLine(
    val indent: Int,
    val text: String,
    val path: String?
)
