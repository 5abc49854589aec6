/*
 * Bundles what a lazy list of R uses: the rows, how to key, select and enable them, composable
 * content for rows, boxes, cells and the editor, a tag, and optional selection-transition
 * callbacks.
 */
package app.profiles

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class LazyListConfig<R> (
    val items: List<R>,
    val keySelector: (R) -> Any,
    val isSelected: (R) -> Boolean,
    val rowContent: @Composable RowScope.() -> Unit,
    val boxContent: @Composable BoxScope.(R) -> Unit,
    val itemContent: @Composable BoxScope.(R, RowSlot) -> Unit,
    val onSelect: (R) -> Unit,
    val editor: @Composable (ScrollSlot) -> Unit,
    val isEnabled: Boolean,
    val tag: String,

    val selection: TransitionCallbacks<R>?
)
