package app.profiles

import ge.devtool.app.ui.chrome.IconDef

/**
 * Only a destructive action sets destructive; an action is enabled unless stated.
 */
class ToolbarAction(
  val label: String,
  val icon: IconDef?,
  val destructive: Boolean = false,
  val enabled: Boolean = true,
  val onClick: () -> Unit,
)
