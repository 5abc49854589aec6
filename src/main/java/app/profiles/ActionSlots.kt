/*
 * Holds three composable slot lambdas that all draw nothing: two take a row receiver and one takes
 * a column receiver.
 */
package app.profiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ActionSlots {
    val leadingSlot: @Composable RowScope.() -> Unit = {}
    val trailingSlot: @Composable RowScope.() -> Unit = {}
    val columnSlot: @Composable ColumnScope.() -> Unit = {}
}
