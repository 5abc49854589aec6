package app.profiles

/**
 * The Rename and Delete actions of a key row, both taking R.
 */
class TransitionCallbacks<R>(
  val onRename: (R) -> Unit,
  val onDelete: (R) -> Unit,
)
