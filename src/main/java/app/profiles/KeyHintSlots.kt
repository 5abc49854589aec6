/*
 * Supplies a row slot that shows the text Key through DimText.
 */
package app.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object KeyHintSlots {
    val hintSlot: @Composable RowScope.() -> Unit = { DimText("Key") }
}
