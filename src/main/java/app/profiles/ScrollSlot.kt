/*
 * Pairs one slot's layout values with a shared ScrollController. scrollToIndex turns an index into
 * a pixel range, for example index 3 with itemSize 50 gives 150..200, and asks the controller to
 * reveal it.
 */
package app.profiles

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

@Stable
class ScrollSlot(
  val offset: Dp,
  val extent: Dp,
  val margin: Dp,
  val index: Int,
  val controller: ScrollController,
  private val itemState: State<GridWindow>,
  private val itemSize: Float,
  private val viewportSize: Float,
) {
  val item: GridWindow get() = itemState.value

  fun scrollToIndex(itemIndex: Int) {
    controller.ensureVisible(
      start = itemIndex * itemSize,
      end = (itemIndex + 1) * itemSize,
      size = viewportSize,
    )
  }
}
