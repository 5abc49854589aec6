/*
 * Supplies a row slot that renders DimText with the text Key.
 */
package app.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object KeyLabelSlots {
    val keySlot: @Composable RowScope.() -> Unit = { DimText("Key") }
}
