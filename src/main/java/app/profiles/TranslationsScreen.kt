/*
 * Shows a translations editor for the first entry in the store's state. TranslationsScreen
 * collects the store state and either shows a prompt that adds an item or asks the controller for
 * that entry's edit state and passes it to TranslationColumn. TranslationColumn works out the
 * filtered rows and the validation messages for the rename, new-key and prefix drafts, and reports
 * their number through onCountChanged. It then lays out a header row, a divider and one of three
 * bodies. Callbacks change drafts in KeyEditState, and the store is changed only on submit or add
 * actions.
 */
package app.profiles

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

@Composable
fun TranslationsScreen(
    store: ItemStore,
    host: ContentHost,
    controller: InputController,
    onCountChanged: (Int) -> Unit,
) {
    val state by store.state.collectAsState()
    Box(Modifier.uiId("profiles.translations").fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Only the first entry is edited here; the full list is passed on so the prefix can be
        // checked against the other entries.
        val entry = state.entries.firstOrNull()
        when (entry) {
            null -> {
                // With no entries there is nothing to check, so the reported count drops to zero.
                notifyCountChanged(0, onCountChanged)
                GetStartedPrompt(Modifier.fillMaxSize()) { store.addItem("App", "langs") }
            }
            else -> {
                val editState = controller.session(entry.key)
                TranslationColumn(entry = entry, catalogEntries = state.entries, editState = editState, store = store, host = host, onCountChanged = onCountChanged, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun TranslationColumn(entry: KeyEntry, catalogEntries: List<KeyEntry>, editState: KeyEditState, store: ItemStore, host: ContentHost, onCountChanged: (Int) -> Unit, modifier: Modifier) {
    val query = editState.query
    val missingOnly = editState.missingOnly
    // These names are recomputed only when the entry changes; they are the existing names that
    // rename and new-key validation check against.
    val rowNames = remember(entry) { entry.rows.map { it.name } }
    // Re-filtered whenever the entry, the search text or the "Missing" pill toggle (`missingOnly`)
    // changes.
    val filteredRows = remember(entry, query, missingOnly) { RunAnalyzer.filterRows(entry, query, missingOnly) }
    // A selection that is out of range is dropped: selectedRow 5 with 3 rows gives null, so
    // nothing counts as active.
    val activeRow = editState.selectedRow?.takeIf { it in entry.rows.indices }
    // The active row's current name is passed as the third argument, so renaming compares against
    // it separately from the other row names.
    val nameDetail = editState.renameText?.let { ProfileValidator.validateKey(it, rowNames, activeRow?.let { index -> entry.rows[index].name }) }
    val editDraft = editState.newKeyDraft
    // The warning waits until the user has tried to submit or has typed something: an untouched
    // draft with an empty key yields null.
    val newDetail = editDraft?.let { ProfileValidator.validateKey(it.key, rowNames).takeIf { _ -> it.tried || it.key.isNotEmpty() } }
    val prefixValue = editState.prefixDraft
    val prefixDetail = prefixValue?.let { ProfileValidator.validatePrefix(it, catalogEntries, entry.key) }
    // Prefix warnings always count, but rename and new-key warnings count only when the entry has
    // languages. For example, a bad prefix plus a bad new key reports 2, or 1 with no languages.
    val diagnostics = listOfNotNull(prefixDetail) + if (entry.languages.isEmpty()) emptyList() else listOfNotNull(nameDetail, newDetail)
    // This runs on every composition of this column, so the count follows each draft change.
    notifyCountChanged(diagnostics.size, onCountChanged)
    Column(modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val hasRows = entry.rows.isNotEmpty()
        val hasLanguages = entry.languages.isNotEmpty()
        // The missing count is computed once per entry, not on each search or toggle.
        val missing = remember(entry) { RunAnalyzer.summarize(entry).missingCount }
        TwoSlotRow(
            left = {
                DimText("Prefix")
            if (prefixValue == null) PrefixChip(entry.prefix) { editState.prefixDraft = entry.prefix } else {
                // Submit commits only when validation found nothing: it stores the normalized
                // prefix and clears the draft, which switches back to the chip. Escape clears the
                // draft without saving.
                TextInput(prefixValue, { editState.prefixDraft = it }, Modifier.width(170.dp), autoFocus = true, isError = prefixDetail != null, leading = "@", onSubmit = { if (prefixDetail == null) { store.renameItem(entry.key, ProfileValidator.normalizePrefix(prefixValue)); editState.prefixDraft = null } }, onEscape = { editState.prefixDraft = null }, mono = true)
                prefixDetail?.let { WarningText(it, Modifier.weight(1f, false)) }
            }
            if (hasRows && hasLanguages && prefixValue == null) {
                // Search and the All/Missing pills appear only when there are rows and languages
                // and the prefix is not being edited.
                SearchField(query, { editState.query = it }, "Search keys or text", Modifier.weight(1f, false).widthIn(max = 230.dp))
                CountPill("All", entry.rows.size, !missingOnly, warning = false) { editState.missingOnly = false }
                CountPill("Missing", missing, missingOnly, warning = true) { editState.missingOnly = true }
            }
            },
            right = { AddTooltips(hasRows && hasLanguages, host, store, entry, editState, this) },
        )
        Divider()
        when {
            // Languages are checked first, so an entry that has rows but no languages still shows
            // the add-language prompt.
            entry.languages.isEmpty() -> AddLanguagePrompt(Modifier.weight(1f)) { showAddLanguage(host, store, entry.key) }
            entry.rows.isEmpty() -> FlowEditor(entry, editState, newDetail, store, host, Modifier.weight(1f))
            else -> { renderEditor(entry, filteredRows, activeRow, editState, newDetail, store, host, Modifier.weight(1f)); Divider(); ReferenceRow(entry, activeRow, editState, nameDetail, store) }
        }
    }
}
@Composable private fun AddTooltips(hasRowsAndLanguages: Boolean, host: ContentHost, store: ItemStore, entry: KeyEntry, editState: KeyEditState, scope: RowScope) {
    // Both header buttons appear only when the entry already has rows and languages.
    if (hasRowsAndLanguages) {
        ChromeTooltip("Adds a column: the same texts in another language.") { ActionButton("Add language", { showAddLanguage(host, store, entry.key) }, icon = ConductorIcons.globe) }
        // An existing draft is kept, so pressing the button again does not discard text already
        // typed.
        ChromeTooltip("Adds a row: one more text flows can use.") { ActionButton("Add key", { editState.newKeyDraft = editState.newKeyDraft ?: TranslationDraft() }, variant = ButtonVariant.Primary, icon = ConductorIcons.plus) }
    }
}

@Composable
private fun PrefixChip(prefix: String, onClick: () -> Unit) {
    // A click on the chip calls onClick, which the caller uses to open the prefix editor with the
    // current prefix.
    Row(
        Modifier.height(26.dp).clip(RoundedCornerShape(5.dp)).border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(5.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("@$prefix", color = ConductorChromeTokens.indigo, maxLines = 1, style = tightTextStyle(12.sp, FontWeight.Medium, fontFamily = AppFonts.mono))
        Icon(ConductorIcons.edit, size = 10.dp, tint = ConductorChromeTokens.textDim, contentDescription = "Edit prefix")
    }
}
