/*
 * Holds the rows and their shared column, slot and config context so that renderItem can take the
 * row at an index and pass it, with that context, to KeyItem.
 */
package app.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemRenderer(
    val items: List<Any>,
    val columns: List<RowSlot>,
    val slot: ScrollSlot,
    val config: LazyListConfig<Any>
){

    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val item = items[index]
        KeyItem(item, columns, slot, config)
    }
}
