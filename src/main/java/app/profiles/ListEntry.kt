package app.profiles

/**
 * An entry starts unselected unless invalid is passed; an invalid one is shown selected, in the
 * warning colour.
 */
class ListEntry(
  val name: String,
  invalid: Boolean = false,
) {
  val selected: Boolean = invalid
}
