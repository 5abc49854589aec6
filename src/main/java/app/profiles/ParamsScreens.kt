/*
 * Renders the parameter table screen, with profiles as columns and keys as rows, plus search, an
 * All/Missing filter, an inline draft row for new keys and an editor for the selected key.
 * ParamsBody feeds the view model's flows through deriveParamsState into a ParamsTabState, then
 * hands it to the toolbar, table, editor and status strip. UI-local state lives in the shared
 * PanelState: title holds the search text, expanded the Missing filter, subtitle the selected key,
 * filter the rename text and selected the unsaved ParamDraft. The draft helpers at the end replace
 * PanelState.selected with copies, and commitDraft validates the draft before calling vm.addKey.
 */
package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.uiId

/**
 * Fills the available space, tags the root with the ui id profiles.params and anchors content at
 * the top start, while ParamsBody does the rest.
 */
@Composable
fun ParamsScreen(
    vm: ParamProfileViewModel,
    drawerHost: DrawerHost,
    fileName: String,
    panel: PanelState,
    onCountChanged: (Int) -> Unit,
) {
    Box(
        modifier = Modifier.uiId("profiles.params").fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        ParamsBody(
            vm = vm,
            drawerHost = drawerHost,
            fileName = fileName,
            panel = panel,
            onCountChanged = onCountChanged,
        )
    }
}

/**
 * Computes the validation errors shown on screen and reports their count, then lays out either the
 * empty state or the toolbar, table, optional editor and status strip.
 */
@Composable
private fun ParamsBody(
    vm: ParamProfileViewModel,
    drawerHost: DrawerHost,
    fileName: String,
    panel: PanelState,
    onCountChanged: (Int) -> Unit,
) {
    val profiles by vm.profiles.collectAsState()
    val derived = deriveParamsState(vm = vm, panel = panel)
    val keys = derived.index.keys
    val selected = derived.selected
    val requestEditor = rememberParamEntry(
        key = selected,
        index = derived.index,
        panelState = panel,
        viewModel = vm,
    )
    // The rename text in panel.filter is checked against all keys with the selected key passed as
    // currentKey, unlike the draft check below; it is null when no rename is in progress.
    val nameError = panel.filter?.let {
        ProfileValidator.validateKey(
            key = it,
            existingKeys = keys,
            currentKey = selected,
        )
    }
    // The key error stays hidden while an untried draft is still empty.
    val keyError = panel.selected?.let {
        val error = ProfileValidator.validateKey(
            key = it.key,
            existingKeys = keys,
        )
        if (it.tried || it.key.isNotEmpty()) error else null
    }
    // Counts only the non-null errors: a rename error, a hidden draft error and a resolve error on
    // the selected key give 2.
    val visibleErrorCount = listOfNotNull(nameError, keyError, requestEditor?.resolveText).size

    // Runs on every composition and before the early return below, so the count is still reported
    // while the empty state is shown.
    notifyCountChanged(visibleErrorCount, onCountChanged)

    if (profiles.isEmpty()) {
        // Remembering the lambda on drawerHost and vm gives emptyState the same onAdd instance
        // across recompositions.
        val openAddProfile = remember(drawerHost, vm) { { openAddProfile(drawerHost, vm) } }
        emptyState(onAdd = openAddProfile)
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both counts come from the full index rather than the search result, so the pills show
        // totals whatever the search text is.
        AddButtonsRow(
            panel = panel,
            keyCount = keys.size,
            missingKeyCount = derived.index.missingKeys().size,
            vm = vm,
            drawerHost = drawerHost,
        )
        Divider()
        // weight(1f) gives the table only the space left after the fixed rows, which keeps the
        // editor and status strip visible below it.
        ParamsTable(
            derived = derived,
            panel = panel,
            draftKeyError = keyError,
            vm = vm,
            drawerHost = drawerHost,
            modifier = Modifier.weight(1f),
        )
        Divider()
        // selected is null only when no remembered key is present in the index and no key is
        // visible, and then the editor and its divider are left out.
        if (selected != null) {
            EditorSection(
                keyName = selected,
                tabState = derived,
                panel = panel,
                state = requestEditor,
                viewModel = vm,
                host = drawerHost,
            )
            Divider()
        }
        // The chip exists only when missingCount() is above zero, so 3 gives an invalid-styled "3
        // not set" and 0 gives null, which listOfNotNull drops.
        val missingChip =
            if (derived.index.missingCount() > 0) ListEntry("${derived.index.missingCount()} not set", invalid = true) else null
        StatusStrip(
            entries = listOfNotNull(
                ListEntry(formatCount(keys.size, "key")),
                ListEntry(formatCount(profiles.size, "profile")),
                missingChip,
            ),
            summary = fileName,
        )
    }
}

/**
 * Collects four view model flows and remembers each derived value on exactly its inputs, so the
 * index, the error set and the search rebuild only when those inputs change.
 */
@Composable
private fun deriveParamsState(vm: ParamProfileViewModel, panel: PanelState): ParamsTabState {
    val profiles by vm.profiles.collectAsState()
    val selectedProfile by vm.selectedProfile.collectAsState()
    val sources by vm.sources.collectAsState()
    val secretCells by vm.secretCells.collectAsState()

    // A new ParamIndex is built only when profiles, sources or secretCells change, and everything
    // remembered below is keyed on this instance.
    val index = remember(profiles, sources, secretCells) {
        ParamIndex(entries = profiles, source = sources, state = secretCells)
    }
    // The set is built over all index keys, not just visible ones, and holds each key for which
    // index.resolve returns non-null.
    val requestErrorKeys = remember(index) {
        // A hash set keeps the per-row `key in derived.requestErrorKeys` check cheap while the table composes.
        index.keys.filterTo(HashSet()) { index.resolve(it) != null }
    }
    // The search re-runs when the index, the search text or the Missing toggle changes, and its
    // order decides the fallback selection below.
    val visibleKeys = remember(index, panel.title, panel.expanded) {
        index.search(panel.title, panel.expanded)
    }
    // A remembered key stays selected while it exists in `index`, even when the search hides it.
    // Otherwise the first search hit is selected, or null when nothing matches.
    val selected = panel.subtitle?.takeIf { it in index.keys } ?: visibleKeys.firstOrNull()
    return ParamsTabState(
        index = index,
        keys = visibleKeys,
        selected = selected,
        selectedProfile = selectedProfile,
        requestErrorKeys = requestErrorKeys,
    )
}

/**
 * The search field may grow to 280 dp without filling the row, and the two pills write opposite
 * values to panel.expanded, so exactly one shows as selected.
 */
@Composable
private fun AddButtonsRow(
    panel: PanelState,
    keyCount: Int,
    missingKeyCount: Int,
    vm: ParamProfileViewModel,
    drawerHost: DrawerHost,
) {
    TwoSlotRow(
        left = {
            SearchField(
                value = panel.title,
                onValueChange = { panel.title = it },
                placeholder = "Search keys or values",
                modifier = Modifier.weight(1f, fill = false).widthIn(max = 280.dp),
            )
            CountPill(
                label = "All",
                count = keyCount,
                selected = !panel.expanded,
                warning = false,
                onClick = { panel.expanded = false },
            )
            CountPill(
                label = "Missing",
                count = missingKeyCount,
                selected = panel.expanded,
                warning = true,
                onClick = { panel.expanded = true },
            )
        },
        right = {
            ChromeTooltip("Adds a column: another set of values, like qa or dev.") {
                AddProfileButton(drawerHost = drawerHost, vm = vm)
            }
            ChromeTooltip("Adds a row: one more value flows can use.") {
                AddKeyButton(panel = panel)
            }
        },
    )
}

@Composable
private fun AddProfileButton(drawerHost: DrawerHost, vm: ParamProfileViewModel) {
    // Remembered on drawerHost and vm so ActionButton receives a stable click lambda.
    val addProfile = remember(drawerHost, vm) { { addProfileClicked(drawerHost, vm) } }
    ActionButton(
        label = "Add profile",
        onClick = addProfile,
        icon = ConductorIcons.addProfile(),
    )
}

@Composable
private fun AddKeyButton(panel: PanelState) {
    val addKey = remember(panel) { { addEmptyValueDraft(panel = panel) } }
    ActionButton(
        label = "Add key",
        onClick = addKey,
        variant = ButtonVariant.Primary,
        icon = ConductorIcons.plus,
    )
}

/**
 * Builds one column slot per profile and passes the visible keys to KeyColumns, which calls back
 * into the lambdas here for key cells, status boxes, profile cells and the draft editor row.
 */
@Composable
private fun ParamsTable(
    derived: ParamsTabState,
    panel: PanelState,
    draftKeyError: String?,
    vm: ParamProfileViewModel,
    drawerHost: DrawerHost,
    modifier: Modifier,
) {
    val params = derived.index
    val keys = derived.keys
    val profileName = derived.selectedProfile?.name
    // Slots rebuild only when the index, the active profile name, vm or drawerHost change, and a
    // null selectedProfile marks no column active.
    val columns = remember(params, profileName, vm, drawerHost) {
        params.entries.map { profile ->
            RowSlot(
                id = profile.name,
            ) {
                profileRow(
                    row = this,
                    profile = profile,
                    active = profile.name == profileName,
                    missing = params.missingCountOf(profile),
                    vm = vm,
                    host = drawerHost,
                )
            }
        }
    }
    // Maps slot ids back to profiles, and since ids and keys both come from params.entries names,
    // getValue finds each slot; with duplicate names associateBy keeps the last profile.
    val columnByName = remember(params) { params.entries.associateBy { it.name } }

    KeyColumns(
        list = columns,
        config = LazyListConfig(
            items = keys,
            keySelector = { key -> key },
            rowContent = KeyLabelSlots.keySlot,
            boxContent = { key -> valueRow(value = key, status = params.modeOf(key = key), valueError = key in derived.requestErrorKeys) },
            itemContent = { key, slot ->
                val profile = columnByName.getValue(slot.id)
                val mode = params.modeOf(key = key)
                if (mode != ParamKind.PROFILE) {
                    // Keys whose mode is not PROFILE get no per-profile input, and the cell only
                    // shows the mode and whether this profile holds a secret for the key.
                    kindContent(status = mode, hasValue = params.hasSecret(profile.name, key))
                } else {
                    // Profile-mode cells edit in place, where an absent value shows as empty and
                    // each keystroke goes straight to vm.updateParamValue without any draft.
                    InputField(
                        value = profile.values[key].orEmpty(),
                        onValueChange = { value ->
                            vm.updateParamValue(profileName = profile.name, paramName = key, value = value)
                        },
                        monospace = true,
                        placeholder = "-",
                        onFocus = {
                            if (panel.subtitle != key) {
                                // Focusing a different key drops any rename in progress, while
                                // refocusing the same key keeps it.
                                panel.filter = null
                            }
                            panel.subtitle = key
                        },
                    )
                }
            },
            isSelected = { it == derived.selected },
            onSelect = { key ->
                panel.subtitle = key
                panel.filter = null
            },
            editor = { editorScope ->
                ValueEditorRow(
                    panel = panel,
                    editorScope = editorScope,
                    names = params.entries.map { it.name },
                    keys = params.keys,
                    errorText = draftKeyError,
                    vm = vm,
                )
            },
            isEnabled = panel.selected != null,
            tag = if (params.keys.isEmpty()) "No keys yet." else "No keys match.",
            selection = TransitionCallbacks(
                onRename = { key -> panel.filter = key },
                onDelete = { key ->
                    drawerHost.showConfirmation(
                        buildDeleteDialog(
                            keyName = key,
                            scope = params.modeOf(key = key),
                            index = params,
                            viewModel = vm,
                        ),
                    )
                },
            ),
        ),
        modifier = modifier,
    )
}

/**
 * Draws the inline new-key row only while panel.selected holds a draft, and its callbacks write
 * back to PanelState through the draft helpers below.
 */
@Composable
private fun ValueEditorRow(
    panel: PanelState,
    editorScope: EditorScope,
    names: List<String>,
    keys: List<String>,
    errorText: String?,
    vm: ParamProfileViewModel,
) {
    // The edit callbacks capture the current draft and are recreated whenever it is replaced, so
    // each copy builds on the latest values; onCommit is also keyed on keys so it validates
    // against the current list.
    panel.selected?.let { selected ->
        val onKeyChanged = remember(panel, selected) { { key: String -> setDraftKey(panel = panel, selected = selected, key = key) } }
        val onValueChanged = remember(panel, selected) {
            { profileName: String, value: String -> setDraftValue(panel = panel, selected = selected, profileName = profileName, value = value) }
        }
        val onCommit = remember(panel, keys, vm) { { commitIfDraft(panel = panel, keys = keys, vm = vm) } }
        val onClear = remember(panel) { { clearDraft(panel = panel) } }

        KeyEditor(
            state = TranslationEditorState(
                key = selected.key,
                values = selected.values,
                errorText = errorText,
                onKeyChanged = onKeyChanged,
                onValueChanged = onValueChanged,
                onCommit = onCommit,
                onClear = onClear,
            ),
            scroll = editorScope,
            languageIds = names,
            languagePlaceholder = "Value",
        )
    }
}

/**
 * An existing draft is kept, so pressing Add key again does not discard typed values.
 */
private fun addEmptyValueDraft(panel: PanelState) {
    panel.selected = panel.selected ?: ParamDraft()
}

private fun clearDraft(panel: PanelState) {
    panel.selected = null
}

/**
 * Each edit stores a new draft copy in PanelState instead of mutating the captured one.
 */
private fun setDraftKey(panel: PanelState, selected: ParamDraft, key: String) {
    panel.selected = selected.copy(key = key)
}

/**
 * Map plus adds or overwrites the entry for profileName, so values {qa=1} with ("qa", "2") becomes
 * {qa=2}.
 */
private fun setDraftValue(panel: PanelState, selected: ParamDraft, profileName: String, value: String) {
    panel.selected = selected.copy(values = selected.values + (profileName to value))
}

/**
 * Does nothing once the draft has been cleared.
 */
private fun commitIfDraft(panel: PanelState, keys: List<String>, vm: ParamProfileViewModel) {
    panel.selected?.let { selected ->
        commitDraft(panel = panel, selected = selected, keys = keys, vm = vm)
    }
}

private fun commitDraft(panel: PanelState, selected: ParamDraft, keys: List<String>, vm: ParamProfileViewModel) {
    val keyError = ProfileValidator.validateKey(
        key = selected.key,
        existingKeys = keys,
    )
    // Setting tried makes ParamsBody show the key error even for an empty key, so committing a
    // blank draft reveals the error it was hiding.
    if (keyError != null) {
        panel.selected = selected.copy(tried = true)
        return
    }

    // The trimmed key is used for both the added row and the new selection, so the two match.
    val key = selected.key.trim()
    vm.addKey(name = key, changes = selected.values)
    panel.subtitle = key
    panel.selected = null
}

/**
 * This and addProfileClicked both open the profile editor with no profile; this one serves the
 * empty state and the other the toolbar button.
 */
private fun openAddProfile(drawerHost: DrawerHost, vm: ParamProfileViewModel) {
    openEditor(drawerHost, vm, profile = null)
}

private fun addProfileClicked(drawerHost: DrawerHost, vm: ParamProfileViewModel) {
    openEditor(drawerHost, vm, profile = null)
}
