package app.profiles

/**
 * Holds displayed values and callbacks; it does no editing itself.
 */
class TranslationEditorState(
  val key: String,
  val values: Map<String, String>,
  val note: String?,
  val onTextChanged: (String) -> Unit,
  val onValueChanged: (String, String) -> Unit,
  val onSave: () -> Unit,
  val onDismiss: () -> Unit,
)
