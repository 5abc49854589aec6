package app.profiles

/**
 * An entry is valid unless invalid is passed; an invalid one is shown in the warning colour.
 */
class ListEntry(
  val name: String,
  val invalid: Boolean = false,
)
