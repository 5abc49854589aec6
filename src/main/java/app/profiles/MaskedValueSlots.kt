/*
 * Provides a composable slot that draws a fixed placeholder string on one line in the dim chrome
 * text color.
 */
package app.profiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.tightTextStyle

internal object MaskedValueSlots {
    /**
     * Has no scope receiver, unlike the row slots, so any composable can call it.
     */
    val maskedSlot: @Composable () -> Unit = {
        Text(
            "\u2022\u2022\u2022\u2022\u2022\u2022",
            color = ConductorChromeTokens.textDim,
            maxLines = 1,
            style = tightTextStyle(fontSize = 12.sp, lineHeight = 12.sp),
        )
    }
}
