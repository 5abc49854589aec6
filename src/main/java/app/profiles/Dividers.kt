@file:JvmName("Dividers")

package app.profiles

import androidx.compose.runtime.Composable
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The components' divider in its default colour; the Java previews call it as `Dividers.Divider`. */
@Composable
fun Divider() {
    Divider(ConductorChromeTokens.border)
}
