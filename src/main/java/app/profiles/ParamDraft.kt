/*
 * Immutable record of a key, a string-to-string map and a tried flag.
 */
package app.profiles

internal data class ParamDraft(
    val key: String = "",
    val values: Map<String, String> = emptyMap(),
    val tried: Boolean = false,
)
