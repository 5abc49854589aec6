package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * One editor row. Without a language row it shows the flow's run language read-only;
 * while a key is being renamed it shows the inline key editor; otherwise it shows the
 * key's reference and which languages still lack text.
 */
@Composable
internal fun ReferenceRow(
    flow: FlowDraft, rowIndex: Int?, editKey: KeyEditState, keyError: String?,
    store: ItemStore,
) {
    // A non-null edit switches this row to the inline key editor.
    val editing = editKey.renameText
    Row(
        Modifier.fillMaxWidth().height(RowHeight).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // No language row: the run's language, read-only.
            rowIndex == null -> Text(
                RunAnalyzer.describeLanguage(flow),
                color = ConductorChromeTokens.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = tightTextStyle(12.sp),
            )
            // The key is being renamed in place.
            editing != null -> KeyEditorInput(buildRowState(flow, rowIndex, editing, editKey, keyError, store), Modifier.weight(1f))
            else -> TranslationsCell(flow, rowIndex)
        }
    }
}

/**
 * A language row's key: the `@name.key` reference to copy, plus a summary of the
 * languages that have no text for it yet.
 */
@Composable
private fun RowScope.TranslationsCell(flow: FlowDraft, rowIndex: Int) {
    // rowIndex must be a valid index into flow.rows, or this throws.
    val row = flow.rows[rowIndex]
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            // A blank key has no reference to copy, so only a placeholder shows.
            row.key.isBlank() -> Text("Unnamed", color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.mono))
            else -> {
                DimText("Reference")
                // Weight without fill lets a short reference stay narrow, while unweighted
                // siblings like the pill are measured first and keep their space.
                CopyableValue("@${flow.name}.${row.key}", "in run language", Modifier.weight(1f, false))
            }
        }
        // The pill only shows when there is a summary
        missingSummary(RunAnalyzer.missingLanguagesForRow(flow, rowIndex).map { it.uppercase() })?.let {
            Pill(it, PillTone.Warn)
        }
    }
}

/** "Missing in DE, FR" for the names that lack a value, or null when none do. */
fun missingSummary(names: List<String>): String? =
    names.takeIf { it.isNotEmpty() }?.let { "Missing in ${it.joinToString(", ")}" }

/**
 * The confirmation for deleting one language row's key, naming how many languages
 * have text for it.
 */
internal fun buildDeleteKeyDialog(
    flow: FlowDraft, rowIndex: Int, editKey: KeyEditState, store: ItemStore,
): ActionSpec {
    // Only non-blank text counts as typed: en "Hi" and de " " give one language.
    val typed = flow.rows[rowIndex].values.count { it.value.isNotBlank() }
    return ActionSpec(
        title = "Delete key “${flow.rows[rowIndex].key.ifBlank { "Unnamed" }}”?",
        subtitle = "Its text in ${formatCount(typed, "language")} is removed. Units that use " +
            "@${flow.name}.${flow.rows[rowIndex].key} stop resolving.",
        label = "Delete key",
        onClick = {
            store.removeRow(flow.id, rowIndex)
            editKey.selectedRow = null
        },
    )
}

// State for the inline key editor: typing updates the edit, Done renames the key
// unless there is an error, Cancel drops the edit
@Suppress("LongParameterList") // each argument is one seam the editor wires
private fun buildRowState(flow: FlowDraft, rowIndex: Int, key: String, editKey: KeyEditState, keyError: String?, store: ItemStore) =
    InputDialogState(key, keyError, { value -> editKey.renameText = value }, {
        // Done is ignored while there is an error, so the editor stays open.
        if (keyError == null) {
            // The trimmed name is stored, and clearing the edit returns the row to its reference
            // view.
            store.renameRow(flow.id, rowIndex, key.trim()); editKey.renameText = null
        }
    }, {
        // Cancel drops the typed text and leaves the key unchanged.
        editKey.renameText = null
    }
    )
