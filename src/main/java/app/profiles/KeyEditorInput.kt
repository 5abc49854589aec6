package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.TextInput

/**
 * The inline editor of a key's name: [InputDialogState.text] is the typed text and
 * [InputDialogState.error] its error. Enter or Rename confirms, Escape or Cancel drops it.
 */
@Composable
fun KeyEditorInput(state: InputDialogState, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextInput(state.text, state.onValueChange, Modifier.width(220.dp), autoFocus = true, isError = state.error != null, onSubmit = state.onConfirm, onEscape = state.onDismiss, mono = true)
        state.error?.let { WarningText(it, Modifier.weight(1f, false)) }
        ActionButton("Cancel", state.onDismiss)
        ActionButton("Rename", state.onConfirm, variant = ButtonVariant.Primary, enabled = state.error == null)
    }
}
