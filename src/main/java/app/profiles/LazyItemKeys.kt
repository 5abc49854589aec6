package app.profiles

/** The lazy item keys of the key column's label and footer items. */
val Defaults: Any = DefaultsHolder.INSTANCE
val Shared: Any = SharedHolder.INSTANCE
