/*
 * Renders one flow's translation table: a key column plus one column per language, each language
 * header showing how many texts are missing. It also provides inline value editing, a detail panel
 * for drafting a new key, and an add-language dialog. Every change goes to ItemStore through calls
 * keyed by flow.key. Selection, rename text and the pending new-key draft live in a shared
 * KeyEditState that the callbacks replace or clear. Rows are addressed by their index into
 * flow.rows, so any index handed to a callback must belong to the same flow snapshot that was
 * passed in.
 */
package app.profiles

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.CodeBadge
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.tightTextStyle

// key ($prefix) | one column per language
@Composable
fun renderEditor(
    flow: FlowDraft,
    visibleRows: List<Int>,
    selectedRow: Int?,
    editState: KeyEditState,
    newKeyError: String?,
    itemStore: ItemStore,
    host: ContentHost,
    modifier: Modifier,
) {
    // Header slots are remembered per flow, store and host, so RunAnalyzer.summarize runs again
    // only when one of them changes. A language with no entry in summary.counts is shown with 0
    // missing.
    val langSlots = remember(flow, itemStore, host) {
        val summary = RunAnalyzer.summarize(flow)
        flow.languages.map { lang ->
            RowSlot(lang.id) {
                renderLanguageHeader(flow, lang, summary.counts[lang.id] ?: 0, itemStore, host)
            }
        }
    }

    // Keys are remembered per flow, and keySelector reads rowKeys by row index, so visibleRows may
    // only hold indexes that lie within flow.rows.
    val rowKeys = remember(flow) { uniqueRowKeys(flow) }
    // The empty-list tag reads "Nothing missing." only when the query is blank and the
    // missing-only filter is on; in every other empty case it reads "No keys match.".
    KeyColumns(
        list = langSlots,
        config = LazyListConfig(
            items = visibleRows,
            keySelector = { index -> rowKeys[index] },
            isSelected = { index -> selectedRow != null && index == selectedRow },
            rowContent = { renderKeyHeader(flow) },
            boxContent = { index -> renderKeyName(flow, index) },
            itemContent = { index, slot -> renderValueCell(flow, itemStore, editState, index, slot) },
            onSelect = { index ->
                resetSelection(editState, index)
            },
            editor = { scroll ->
                renderDetailPanel(flow, editState, scroll, newKeyError, itemStore)
            },
            isEnabled = editState.newKeyDraft != null,
            tag = if (editState.query.isBlank() && editState.missingOnly) "Nothing missing." else "No keys match.",
            selection = TransitionCallbacks(
                onRename = { index -> startRename(editState, flow, index) },
                onDelete = { index ->
                    enqueueDeleteKeyDialog(host, flow, editState, itemStore, index)
                }
            )
        ),
        modifier = modifier
    )
}

/**
 * Gives each row a list key: its name the first time a non-blank name appears, otherwise its Int
 * index. Example: names ["a", "", "a", "b"] give ["a", 1, 2, "b"]. A String name and an Int index
 * are never equal, so a row named "1" cannot clash with index 1.
 */
fun uniqueRowKeys(flow: FlowDraft): List<Any> {
    // seen.add returns false for a name already recorded, which sends any later duplicate to its
    // index.
    val seen = HashSet<String>()
    return flow.rows.mapIndexed { index, row ->
        if (row.name.isNotBlank() && seen.add(row.name)) row.name else index
    }
}

@Composable
private fun RowScope.renderKeyHeader(flow: FlowDraft) {
    DimText("Key")
    // Shows the flow prefix with a trailing dot, as in "@prefix.".
    Text(
        "@${flow.prefix}.",
        color = ConductorChromeTokens.textMuted,
        maxLines = 1,
        style = tightTextStyle(fontSize = 11.sp, fontFamily = AppFonts.mono),
    )
}

@Composable
private fun RowScope.renderLanguageHeader(
    flow: FlowDraft,
    lang: LanguageEntry,
    missingCount: Int,
    itemStore: ItemStore,
    host: ContentHost,
) {
    // The fallback label and the "Use as fallback" action both depend on the flow counting as
    // multi-language.
    val multiLanguage = RunAnalyzer.isMultiLanguage(flow)
    val isFallback = multiLanguage && lang.id == flow.fallback

    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        SlotRow(
            modifier = Modifier,
        ) { renderLanguageCell(lang, isFallback) }
        when {
            // With texts missing, the count is shown in the warning colour. With none missing but
            // at least one row, "Complete" is shown. A flow with no rows shows neither.
            missingCount > 0 -> Text(
                "$missingCount missing",
                color = ConductorChromeTokens.warn,
                maxLines = 1,
                style = tightTextStyle(fontSize = 11.5.sp),
            )
            flow.rows.isNotEmpty() -> Text(
                "Complete",
                color = ConductorChromeTokens.textMuted,
                maxLines = 1,
                style = tightTextStyle(fontSize = 11.5.sp),
            )
        }
    }

    // The action is disabled for the language that is already the fallback.
    val fallbackAction = ToolbarAction(
        label = "Use as fallback",
        icon = ConductorIcons.check,
        enabled = !isFallback,
        onClick = {
            requestFallback(itemStore, flow, lang)
        },
    )
    val deleteAction = ToolbarAction(
        label = "Delete language",
        icon = ConductorIcons.trash,
        destructive = true,
        onClick = {
            enqueueDeleteDialog(host, flow, lang, itemStore)
        },
    )
    // listOfNotNull drops the fallback action in a single-language flow, leaving only the delete
    // action.
    OverflowMenu(
        "Language actions",
        actions = listOfNotNull(
            fallbackAction.takeIf { multiLanguage },
            deleteAction
        )
    )
}

@Composable
private fun RowScope.renderLanguageCell(
    lang: LanguageEntry,
    isFallback: Boolean,
) {
    // The code badge is drawn only when the language has a non-blank tag.
    if (lang.tag.isNotBlank()) CodeBadge(code = lang.tag)
    // A weight with fill = false lets the name take at most the remaining width and end in an
    // ellipsis, instead of pushing the Fallback label out of the row.
    Text(
        text = lang.name,
        modifier = Modifier.weight(1f, fill = false),
        color = ConductorChromeTokens.text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = tightTextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    )
    if (isFallback) ChromeTooltip(
        text = "Used when the app's language can't be read.",
    ) {
        Text(
            "Fallback",
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(fontSize = 11.sp),
        )
    }
}

private fun buildDeleteDialog(
    flow: FlowDraft,
    lang: LanguageEntry,
    itemStore: ItemStore,
): ActionSpec {
    // Only non-blank texts for this language are counted. Example: three rows holding "Hi", "" and
    // no entry give 1, so the subtitle reads "is".
    val textCount = flow.rows.count { !it.values[lang.id].isNullOrBlank() }
    val otherLanguages = flow.languages.filter { it.id != lang.id }
    // The detail line appears only when the deleted language is the fallback and more than one
    // other language remains. It names the first remaining language: deleting fallback "en" from
    // en, de, fr shows "“de” becomes the fallback.". Deletion itself runs only when the dialog's
    // action is clicked.
    return ActionSpec(
        title = "Delete language “${lang.id}”?",
        subtitle = "Its ${formatCount(textCount, "text")} " +
            "${if (textCount == 1) "is" else "are"} removed from every key.",
        detail = "“${otherLanguages.firstOrNull()?.id}” becomes the fallback."
            .takeIf { lang.id == flow.fallback && otherLanguages.size > 1 },
        label = "Delete language",
        onClick = {
            deleteLanguage(itemStore, flow, lang)
        },
    )
}

@Composable
private fun renderDetailPanel(
    flow: FlowDraft,
    editState: KeyEditState,
    scroll: ScrollSlot,
    newKeyError: String?,
    itemStore: ItemStore
) {
    // Without a pending draft the panel renders nothing.
    val draft = editState.newKeyDraft ?: return
    // Each callback replaces newKeyDraft with a copy of the draft captured in this composition, so
    // edits take effect through the next recomposition.
    KeyEditor(
        state = TranslationEditorState(
            key = draft.key,
            values = draft.values,
            errorText = newKeyError,
            onKeyChanged = { setPendingName(editState, draft, it) },
            onValueChanged = { languageId, value ->
                setPendingValue(
                    editState,
                    draft,
                    languageId,
                    value
                )
            },
            onCommit = { commitPendingEdit(editState, flow, itemStore) },
            onClear = { clearPendingEdit(editState) },
        ),
        scroll = scroll,
        languageIds = flow.languages.map { it.id },
        languagePlaceholder = "Text",
    )
}

// Saves the key and texts typed into the detail panel as a new row.
fun commitEdit(
    flow: FlowDraft,
    editState: KeyEditState,
    draft: TranslationDraft,
    itemStore: ItemStore,
) {
    // The key is checked against the names of all rows, not just the visible ones.
    val keyNames = flow.rows.map { it.name }
    // Any validation message keeps the draft and marks it tried, and nothing is stored.
    if (ProfileValidator.validateKey(draft.key, keyNames) != null) {
        editState.newKeyDraft = draft.copy(tried = true)
        return
    }
    // flow is the snapshot taken before the add, so rows.size is the index a row appended at the
    // end would get. If addRowWithValues returns false, the draft and selection are left
    // unchanged.
    if (itemStore.addRowWithValues(flow.key, draft.key, draft.values)) {
        editState.selectedRow = flow.rows.size
        editState.newKeyDraft = null
    }
}

// The add-language dialog.
fun showAddLanguage(
    host: ContentHost,
    itemStore: ItemStore,
    flowKey: String,
) {
    // host::close is passed in so the form can close itself after a successful add.
    host.show { renderAddLanguageForm(itemStore, flowKey, host::close) }
}

@Composable
private fun renderAddLanguageForm(
    itemStore: ItemStore,
    key: String,
    onDismiss: () -> Unit
) {
    // Collecting the store state makes the dialog recompose and look the flow up again after each
    // change. If no flow with this key exists any more, the dialog renders nothing.
    val config = itemStore.state.collectAsState().value
    val flow = config.flows.firstOrNull { it.key == key } ?: return

    // The typed name lives in remembered state that starts empty and is shared with the content
    // and submit paths.
    val value = remember { mutableStateOf("") }
    val language = readTextValue(value)
    // Validation errors are hidden while the field is empty.
    val error = ProfileValidator.validateLanguage(language, flow).takeIf { language.isNotEmpty() }

    // onAdd is null for blank or invalid input, so both the confirm button and the Enter key
    // (through invokeIfPresent) have nothing to run.
    val onAdd: (() -> Unit)? = if (language.isNotBlank() && error == null) {
        {
            submitLanguage(
                itemStore,
                key,
                onDismiss,
                value
            )
        }
    } else {
        null
    }
    // Suggestions are the known languages whose id would pass validation for this flow.
    val suggestions = LanguageCodes.all().filter { lang ->
        ProfileValidator.validateLanguage(lang.id, flow) == null
    }

    MessageDialog(
        title = "Add language",
        confirmLabel = "Add language",
        onConfirm = onAdd,
        onDismiss = onDismiss,
        content = { renderAddLanguageContent(suggestions, error, onAdd, onDismiss, value) }
    )
}

@Composable
private fun renderAddLanguageContent(
    suggestions: List<LanguageEntry>,
    error: String?,
    onAdd: (() -> Unit)?,
    onDismiss: () -> Unit,
    value: MutableState<String>
) {
    // The chip row is left out entirely when there is nothing to suggest.
    if (suggestions.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (lang in suggestions) {
                // A chip puts the language's name into the field, not its id.
                renderLanguageChip(lang) { selectLanguageForState(lang, value) }
            }
        }
    }
    DimText(
        text = "Name",
        modifier = Modifier.padding(top = 4.dp)
    )
    TextInput(
        value = readTextValue(value),
        onValueChange = { updateTextState(value, it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "German",
        isError = error != null,
        onSubmit = { invokeIfPresent(onAdd) },
        onEscape = onDismiss,
        autoFocus = true,
    )

    // codeFor maps the typed text to a code; a blank result means the text matched no known
    // language.
    val code = LanguageCodes.codeFor(readTextValue(value))
    // An error takes priority over everything else, and an empty field shows no hint at all.
    when {
        error != null -> WarningText(error)
        readTextValue(value).isBlank() -> Unit
        code.isNotBlank() -> renderMutedLabel("Code “$code” is matched to the app’s language.")
        else -> renderMutedLabel("Unknown code: runs reach it with setLanguage.")
    }
}

@Composable
private fun renderLanguageChip(lang: LanguageEntry, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(26.dp)
            .clip(ConductorChromeTokens.shape)
            .border(
                width = 1.dp,
                color = ConductorChromeTokens.borderStrong,
                shape = ConductorChromeTokens.shape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = lang.tag,
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(fontSize = 11.sp, fontFamily = AppFonts.mono),
        )
        Text(
            text = lang.name,
            color = ConductorChromeTokens.text,
            maxLines = 1,
            style = tightTextStyle(fontSize = 12.sp),
        )
    }
}

@Composable
private fun renderMutedLabel(text: String) {
    Text(
        text = text,
        color = ConductorChromeTokens.textMuted,
        maxLines = 1,
        style = tightTextStyle(fontSize = 11.5.sp),
    )
}

@Composable
private fun BoxScope.renderKeyName(flow: FlowDraft, index: Int) {
    // index must be a valid row index in flow.rows.
    val name = flow.rows[index].name
    if (name.isBlank()) Caption("Unnamed", placeholder = true)
    else Caption(name)
}

@Composable
private fun BoxScope.renderValueCell(
    flow: FlowDraft,
    itemStore: ItemStore,
    editState: KeyEditState,
    rowIndex: Int,
    slot: RowSlot,
) {
    // A language with no value for this row shows as empty, so the "Missing" placeholder appears.
    val text = flow.rows[rowIndex].values[slot.id] ?: ""
    // The trailing lambda selects this cell's row.
    InputField(
        value = text,
        onValueChange = { onValueChanged(itemStore, flow, rowIndex, slot, it) },
        isError = false,
        placeholder = "Missing",
    ) { selectColumn(editState, rowIndex) }
}

private fun onValueChanged(itemStore: ItemStore, flow: FlowDraft, rowIndex: Int, slot: RowSlot, text: String) {
    // Each keystroke is written straight to the store, addressed by row index and language id.
    itemStore.setRowValue(flow.key, rowIndex, slot.id, text)
}

private fun readTextValue(state: State<String>) = state.value

private fun updateTextState(value: MutableState<String>, text: String) {
    value.value = text
}

private fun selectLanguageForState(
    lang: LanguageEntry,
    value: MutableState<String>
) {
    updateTextState(
        value,
        lang.name
    )
}

private fun startRename(editState: KeyEditState, flow: FlowDraft, index: Int) {
    // Renaming starts from the row's current name.
    editState.renameText = flow.rows[index].name
}

private fun resetSelection(editState: KeyEditState, index: Int) {
    // Selecting a row through the list always cancels any rename in progress.
    editState.selectedRow = index
    editState.renameText = null
}

private fun selectColumn(editState: KeyEditState, rowIndex: Int) {
    val selected = editState.selectedRow
    // Focusing a cell in the row already selected keeps the rename text; a cell in any other row
    // clears it.
    if (selected != rowIndex) editState.renameText = null
    editState.selectedRow = rowIndex
}

private fun enqueueDeleteDialog(
    host: ContentHost,
    flow: FlowDraft,
    lang: LanguageEntry,
    itemStore: ItemStore,
) {
    // The dialog is built now from the current flow snapshot; the language is removed only through
    // its confirm action.
    host.showConfirmation(spec = buildDeleteDialog(flow, lang, itemStore))
}

private fun enqueueDeleteKeyDialog(host: ContentHost, flow: FlowDraft, editState: KeyEditState, itemStore: ItemStore, index: Int) {
    // The key is deleted only if the user confirms the queued dialog.
    host.showConfirmation(buildDeleteKeyDialog(flow, index, editState, itemStore))
}

private fun requestFallback(itemStore: ItemStore, flow: FlowDraft, lang: LanguageEntry) {
    itemStore.setFallbackLanguage(flow.key, lang.id)
}

private fun deleteLanguage(itemStore: ItemStore, flow: FlowDraft, lang: LanguageEntry) {
    itemStore.removeLanguage(flow.key, lang.id)
}

private fun submitLanguage(
    itemStore: ItemStore,
    key: String,
    onDismiss: () -> Unit,
    value: MutableState<String>,
) {
    // The dialog closes only when addLanguage reports success. On failure the typed text stays in the
    // field.
    if (itemStore.addLanguage(key, readTextValue(value))) onDismiss()
}

private fun setPendingName(editState: KeyEditState, draft: TranslationDraft, key: String) {
    editState.newKeyDraft = draft.copy(key = key)
}

private fun setPendingValue(
    editState: KeyEditState,
    draft: TranslationDraft,
    languageId: String,
    value: String,
) {
    // Map addition replaces any existing text for languageId and keeps the other languages' texts.
    editState.newKeyDraft = draft.copy(values = draft.values + (languageId to value))
}

private fun clearPendingEdit(editState: KeyEditState) {
    editState.newKeyDraft = null
}

private fun commitPendingEdit(editState: KeyEditState, flow: FlowDraft, itemStore: ItemStore) {
    // With no pending draft this does nothing.
    editState.newKeyDraft?.let { draft ->
        commitEdit(
            flow,
            editState,
            draft,
            itemStore
        )
    }
}

private fun invokeIfPresent(action: (() -> Unit)?) {
    // A null action, meaning invalid input, makes submit a no-op.
    action?.invoke()
}
