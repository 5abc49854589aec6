/*
 * Snapshot of the editor's text and error, with callbacks reporting each edit upward.
 */
package app.profiles

class TranslationEditorState(
  val key: String,
  val values: Map<String, String>,
  val errorText: String?,
  val onKeyChanged: (String) -> Unit,
  val onValueChanged: (String, String) -> Unit,
  val onCommit: () -> Unit,
  val onClear: () -> Unit,
)
