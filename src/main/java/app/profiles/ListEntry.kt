package app.profiles

/**
 * An entry starts unselected unless selected is passed.
 */
class ListEntry(
  val name: String,
  val selected: Boolean = false,
)
