package app.profiles

/**
 * A confirmation shown by [ContentHost.showConfirmation]: a title, what the action does, an optional
 * warning line, and the label of the button that runs [onClick].
 */
class ActionSpec(
    val title: String,
    val subtitle: String,
    val detail: String? = null,
    val label: String,
    val onClick: () -> Unit,
)
