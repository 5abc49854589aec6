package app.profiles

/**
 * Holds one handler for entering and one for exiting, both taking R.
 */
class TransitionCallbacks<R>(
  val onEnter: (R) -> Unit,
  val onExit: (R) -> Unit,
)
