/*
 * Provides one shared row slot lambda that renders nothing.
 */
package app.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object RowSlots {
    val emptySlot: @Composable RowScope.() -> Unit = {}
}
