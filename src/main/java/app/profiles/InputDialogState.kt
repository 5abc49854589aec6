package app.profiles

/**
 * value may be null; callbacks carry every change back to the caller.
 */
class InputDialogState(
  val title: String,
  val value: String?,
  val onValueChange: (String) -> Unit,
  val onConfirm: () -> Unit,
  val onDismiss: () -> Unit,
)
