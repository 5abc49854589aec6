package app.profiles

import ge.devtool.app.ui.chrome.IconDef

/**
 * enabled defaults to false, so an action is disabled unless stated.
 */
class ToolbarAction(
  val label: String,
  val icon: IconDef?,
  val enabled: Boolean = false,
  val visible: Boolean = true,
  val onClick: () -> Unit,
)
