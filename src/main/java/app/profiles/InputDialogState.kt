package app.profiles

/**
 * error may be null; callbacks carry every change back to the caller.
 */
class InputDialogState(
  val text: String,
  val error: String?,
  val onValueChange: (String) -> Unit,
  val onConfirm: () -> Unit,
  val onDismiss: () -> Unit,
)
