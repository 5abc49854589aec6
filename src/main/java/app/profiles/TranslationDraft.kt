/*
 * An immutable draft of a key and its values, updated through copy.
 */
package app.profiles

data class TranslationDraft(
  val key: String = "",
  val values: Map<String, String> = emptyMap(),
  val tried: Boolean = false,
)
