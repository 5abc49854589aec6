/*
 * Draws two key rows: KeyEditor is the new-key draft at the foot of the list, and KeyRowItem is
 * the selected key's editor. Neither keeps state of its own. Every edit and action goes back
 * through the callbacks on TranslationEditorState or InputDialogState, or through the slot lambdas
 * the caller passes in. The draft row lines up with the table because it uses the ScrollSlot's
 * key-column width (offset) and the same TabStrip as the table's columns.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * The new-key row at the foot of a key list: the key in the key column, one value per column of
 * [scroll] (column i edits `values[languageIds[i]]`), the key's error, and Add key / Cancel.
 * Enter adds, Escape cancels.
 */
@Composable
fun KeyEditor(
    state: TranslationEditorState,
    scroll: ScrollSlot,
    languageIds: List<String>,
    languagePlaceholder: String,
) {
    Column(Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).uiId("keys.new")) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            // The box is exactly the key column's width, so the key input sits over the table's
            // key column and the value inputs start at the first language column.
            Box(Modifier.width(scroll.offset).padding(start = 16.dp, end = 8.dp)) {
                // errorText being non-null is the only thing that marks the key input as an error.
                // autoFocus puts the caret here when the row first appears.
                TextInput(
                    value = state.key,
                    onValueChange = state.onKeyChanged,
                    modifier = Modifier.fillMaxWidth().uiId("keys.new.key"),
                    placeholder = "key",
                    singleLine = true,
                    isError = state.errorText != null,
                    onSubmit = state.onCommit,
                    onEscape = state.onClear,
                    autoFocus = true,
                )
            }
            // languageIds needs an id for every column index the strip passes in, or
            // languageIds[i] throws. A language with no typed text yet shows as empty through
            // orEmpty.
            TabStrip(scroll) { i ->
                val id = languageIds[i]
                Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                    // Each value input shares onCommit and onClear with the key input, so Enter in
                    // any cell adds the whole draft and Escape in any cell clears it.
                    TextInput(
                        value = state.values[id].orEmpty(),
                        onValueChange = { state.onValueChanged(id, it) },
                        modifier = Modifier.fillMaxWidth().uiId("keys.new.value.$id"),
                        placeholder = languagePlaceholder,
                        singleLine = true,
                        onSubmit = state.onCommit,
                        onEscape = state.onClear,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val error = state.errorText
            // The weighted Spacer takes the error text's place when there is none, so Cancel and
            // Add key stay pushed to the right edge either way.
            if (error != null) WarningText(error, Modifier.weight(1f)) else Spacer(Modifier.weight(1f))
            ActionButton(label = "Cancel", onClick = state.onClear)
            // Add key is never disabled here, even while errorText is set; only the rename
            // editor's button is gated on its error.
            ActionButton(label = "Add key", onClick = state.onCommit, variant = ButtonVariant.Primary)
        }
    }
}

/**
 * The selected key's editor row: its name (or the inline rename editor), kind badge, where it is
 * missing and its references to copy; then the kind selector with its note, and the kind's content.
 */
@Composable
fun KeyRowItem(
    keyName: String,
    subtitle: String?,
    nameEditor: InputDialogState?,
    keyHints: @Composable RowScope.() -> Unit,
    scopeHint: @Composable RowScope.() -> Unit,
    scopeLabel: @Composable () -> Unit,
    scopeRow: @Composable RowScope.() -> Unit,
    scopeContent: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).uiId("keys.selected"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // While a rename is open, the inline editor takes the whole first row, hiding the
            // name, scope label, warning pill and key hints.
            if (nameEditor != null) {
                KeyEditorInput(nameEditor, Modifier.weight(1f))
            } else {
                // weight with fill = false lets a long name shrink and end in an ellipsis without
                // growing. The Spacer that follows takes the remaining width, pushing keyHints to
                // the end.
                Text(
                    keyName,
                    color = ConductorChromeTokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = tightTextStyle(13.sp, FontWeight.SemiBold, fontFamily = AppFonts.mono),
                    modifier = Modifier.weight(1f, fill = false),
                )
                scopeLabel()
                // The warning pill shows only when subtitle is non-null.
                subtitle?.let { Pill(it, PillTone.Warn) }
                Spacer(Modifier.weight(1f))
                keyHints()
            }
        }
        // This row stays visible during a rename; only the first row swaps.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            scopeRow()
            scopeHint()
        }
        // Bounded so a long request editor scrolls instead of pushing the table away.
        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) { scopeContent() }
    }
}
