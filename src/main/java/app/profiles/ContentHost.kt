/*
 * Holds at most one composable in Compose state, so readers recompose on change; show replaces it,
 * close always clears it, and dismiss clears only when passed the identical key object.
 */
package app.profiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Stable
class ContentHost {
  var content by mutableStateOf<(@Composable () -> Unit)?>(null)
    private set
  private var key: Any? = null

  fun show(key: Any? = null, content: @Composable () -> Unit) {
    this.key = key
    this.content = content
  }

  fun close() {
    key = null
    content = null
  }

  fun dismiss(key: Any) {
    if (this.key === key) close()
  }

  fun showConfirmation(spec: ActionSpec) {
    show {
      // remember keeps one bound close reference per host across recompositions.
      val close = remember(this) { ::close }
      ActionDialog(spec, close)
    }
  }
}
