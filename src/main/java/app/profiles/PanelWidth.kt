package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp

object PanelWidth {
  private val MinWidth = 120.dp
  var width: Dp by mutableStateOf(getPanelWidth())

  /** The key column's starting width. */
  fun getPanelWidth(): Dp = DefaultKeyColumnWidth

  // Keeps the panel no wider than what the insets leave and no narrower than the minimum.
  fun clampWidth(width: Dp, total: Dp): Dp {
    val max = total - EdgeInset - MinColumnWidth
    // The minimum is applied last, so when total is small, MinWidth wins over max.
    return width.coerceAtMost(max).coerceAtLeast(MinWidth)
  }

  fun resizeBy(delta: Dp, total: Dp) {
    // The stored width is clamped before delta is added.
    width = clampWidth(clampWidth(width, total) + delta, total)
  }
}
