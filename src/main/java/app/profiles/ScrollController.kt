/*
 * Tracks a scroll offset held within 0 to maxOffset, plus an optional pinned index. Call
 * setMaxOffset before scrolling, because maxOffset starts at 0 and pins the offset there. unpin
 * clears the pin only for the identical key object.
 */
package app.profiles

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class ScrollController {
  var offset by mutableFloatStateOf(0f)
    private set
  private var maxOffset: Float = 0f
  var pinnedIndex by mutableStateOf<Int?>(null)
    private set
  private var pinnedKey: Any? = null

  fun setMaxOffset(value: Float) {
    maxOffset = value.coerceAtLeast(0f)
    if (offset > maxOffset) offset = maxOffset
  }

  // Scrolls only as far as needed to bring [start, end] into a viewport of the given size.
  fun ensureVisible(start: Float, end: Float, size: Float) {
    val target = when {
      start < offset -> start
      // Example: offset 0, size 100 and range 150..200 give target 100, which aligns the range end
      // with the viewport end.
      end > offset + size -> end - size
      else -> return
    }
    offset = target.coerceIn(0f, maxOffset)
  }

  fun pin(index: Int, key: Any) {
    pinnedKey = key
    pinnedIndex = index
  }

  fun unpin(key: Any) {
    if (pinnedKey !== key) return
    pinnedKey = null
    pinnedIndex = null
  }

  val scrollableState = ScrollableState { delta ->
    val old = offset
    offset = (offset + delta).coerceIn(0f, maxOffset)
    // Returns the distance actually moved, which falls short of delta at either bound.
    offset - old
  }
}
