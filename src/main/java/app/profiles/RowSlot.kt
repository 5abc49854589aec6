/*
 * Pairs a string id with composable content that runs in a RowScope.
 */
package app.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class RowSlot (
    val id: String,
    val content: @Composable RowScope.() -> Unit
)
