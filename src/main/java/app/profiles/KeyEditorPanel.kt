/*
 * Builds the editor section for one parameter key: a row with the key name, an optional inline
 * rename dialog, copyable reference hints, a scope hint and selector, and content that depends on
 * the scope. EditorSection reads the key's scope from the tab's index and hands KeyRowItem one
 * lambda per slot. Renaming is driven by panel.hint, which holds the text being typed and is null
 * while no rename is open. Scope changes either commit at once or go through a confirmation that
 * host shows, and buildDeleteDialog builds a similar confirmation that removes the key.
 */
package app.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.tightTextStyle

@Composable
fun EditorSection(
    keyName: String,
    tabState: ParamsTabState,
    panel: PanelState,
    state: KeyEditorState?,
    viewModel: ParamProfileViewModel,
    host: ContentHost,
) {
    val index = tabState.index
    val scope = index.modeOf(keyName)
    // Falls back to the first profile; only a profile with a valid name gets a pinned reference.
    val profile = (tabState.selectedProfile ?: index.entries.first())
        .takeIf { ProfileValidator.isValidName(it.name) }
    val subtitle = missingSummary(index.profilesMissing(keyName))

    // A non-null hint means a rename is in progress, so nameEditor exists only while the user is
    // editing.
    val editingName = panel.hint
    val nameEditor = editingName?.let { currentName ->
        buildKeyRow(keyName, currentName, index, panel, viewModel)
    }

    KeyRowItem(
        keyName = keyName,
        subtitle = subtitle,
        nameEditor = nameEditor,
        keyHints = { ProfileHints(keyName, profile) },
        scopeHint = { ScopeHint(scope) },
        scopeLabel = { kindBadge(scope) },
        scopeRow = { ScopeRow(scope, panel, viewModel, keyName, index, host) },
        scopeContent = { ScopeContent(scope, keyName, index, viewModel, state, panel, tabState, host) },
    )
}

private fun buildKeyRow(
    keyName: String,
    currentName: String,
    index: ParamIndex,
    panel: PanelState,
    viewModel: ParamProfileViewModel,
): InputDialogState {
    // The dialog state is rebuilt from panel.hint on each recomposition, so the validation error
    // always matches the current text; onValueChange writes back into the hint, which triggers
    // that rebuild.
    return InputDialogState(
        text = currentName,
        error = ProfileValidator.validateKey(currentName, index.keys, keyName),
        onValueChange = { panel.setHint(it) },
        onConfirm = { commitKeyName(currentName, index, keyName, viewModel, panel) },
        onDismiss = { panel.setHint(null) },
    )
}

private fun commitKeyName(
    currentName: String,
    index: ParamIndex,
    keyName: String,
    viewModel: ParamProfileViewModel,
    panel: PanelState,
) {
    // Validation is repeated at confirm time; on an error nothing happens and the dialog stays
    // open with its message.
    if (ProfileValidator.validateKey(currentName, index.keys, keyName) == null) {
        // The untrimmed name is validated, but the trimmed one is stored and shown.
        viewModel.renameSource(keyName, currentName.trim())
        panel.setSubtitle(currentName.trim())
        // Clearing the hint last closes the dialog only after the rename and the new subtitle are
        // applied.
        panel.setHint(null)
    }
}

private fun deleteKey(viewModel: ParamProfileViewModel, keyName: String) {
    viewModel.removeSource(keyName)
}

@Composable
private fun RowScope.ScopeHint(scope: CellStatus) {
    Icon(ConductorIcons.info, size = 12.dp, tint = ConductorChromeTokens.textMuted)
    Text(
        text = when (scope) {
            CellStatus.PROFILE -> "A flow can import another: use(@profile.<profile>)"
            CellStatus.LOCAL -> "Never saved in the project files."
            CellStatus.REQUEST -> "Fetched when a run uses it."
        },
        color = ConductorChromeTokens.textMuted,
        style = tightTextStyle(11.5.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun RowScope.ScopeRow(
    scope: CellStatus,
    panel: PanelState,
    viewModel: ParamProfileViewModel,
    keyName: String,
    index: ParamIndex,
    host: ContentHost,
) {
    // The keys include scope and index, so the remembered lambda is rebuilt when they change and
    // never judges data loss against a stale scope.
    val onChange = remember(panel, viewModel, keyName, scope, index, host) {
        { newScope: CellStatus ->
            panel.setHint(null)
            // Wrapping the commit lets the same action run either immediately or later from the
            // dialog's confirm button.
            val commit = { commitScopeChange(viewModel, keyName, newScope, panel) }
            // Ask first only when the current scope has data that the change would drop.
            val note = scopeNoteFor(keyName, scope, index)
            if (note == null) commit()
            else host.showConfirmation(buildScopeChangeDialog(keyName, newScope, note, commit))
        }
    }
    kindSelector(scope, onChange)
}

private fun scopeNoteFor(
    keyName: String,
    scope: CellStatus,
    index: ParamIndex,
): String? = when (scope) {
    CellStatus.PROFILE -> {
        // Only non-blank values count: with three profiles where two hold a value and one is
        // blank, count is 2 and the note reports two profiles.
        val count = index.entries.count { !it.params[keyName].isNullOrBlank() }
        // With no stored values the result is null, so ScopeRow commits without asking.
        if (count > 0) "Its values in ${formatCount(count, "profile")} are removed." else null
    }
    CellStatus.LOCAL ->
        if (index.hasSavedSecret(keyName)) "Its values on this machine are removed." else null
    // Leaving the request scope always returns a note, so this change always asks for
    // confirmation.
    CellStatus.REQUEST -> "Its request is removed."
}

private fun commitScopeChange(
    viewModel: ParamProfileViewModel,
    keyName: String,
    newScope: CellStatus,
    panel: PanelState,
) {
    viewModel.setSourceState(keyName, newScope)
    // Only a switch to the request scope also calls setError with the key name.
    if (newScope == CellStatus.REQUEST) panel.setError(keyName)
}

private fun buildScopeChangeDialog(
    keyName: String,
    newScope: CellStatus,
    note: String,
    commit: () -> Unit,
): ActionSpec {
    return ActionSpec(
        title = "Make \u201c$keyName\u201d a ${kindLabel(newScope).lowercase()}?",
        subtitle = "$note Units keep using @$keyName.",
        label = "Make ${kindLabel(newScope).lowercase()}",
        onClick = commit,
    )
}

fun buildDeleteDialog(
    keyName: String,
    scope: CellStatus,
    index: ParamIndex,
    viewModel: ParamProfileViewModel,
): ActionSpec {
    val note = when (scope) {
        CellStatus.PROFILE -> {
            // Unlike scopeNoteFor, this counts every profile that has the key at all, including
            // blank values, and a count of zero still yields a note, so deletion always shows the
            // dialog.
            val count = index.entries.count { keyName in it.params }
            "Its values in ${formatCount(count, "profile")} are removed."
        }
        CellStatus.LOCAL -> "Its values saved on this machine are removed."
        CellStatus.REQUEST -> "Its request is removed."
    }
    return ActionSpec(
        title = "Delete key \u201c$keyName\u201d?",
        subtitle = "$note Units that use @$keyName stop resolving.",
        label = "Delete key",
        onClick = { deleteKey(viewModel, keyName) },
    )
}

@Composable
private fun RowScope.ProfileHints(keyName: String, profile: Profile?) {
    CopyableValue(
        label = "@$keyName",
        copyDescription = "active profile",
    )
    // With no profile whose name is valid, only the active-profile reference @keyName is offered.
    if (profile != null) {
        CopyableValue(
            label = "@profile.${profile.name}.$keyName",
            copyDescription = "always ${profile.name}",
        )
    }
}

@Composable
private fun ScopeContent(
    scope: CellStatus,
    keyName: String,
    index: ParamIndex,
    viewModel: ParamProfileViewModel,
    state: KeyEditorState?,
    panel: PanelState,
    tabState: ParamsTabState,
    host: ContentHost,
) {
    when (scope) {
        CellStatus.LOCAL -> renderSecretList(keyName, index.entries, viewModel)
        CellStatus.REQUEST -> {
            // The request editor needs a KeyEditorState; without one the request scope shows no
            // content.
            if (state != null) {
                RequestEditor(
                    state = state,
                    panel = panel,
                    profiles = index.entries,
                    preferredProfile = tabState.selectedProfile,
                    viewModel = viewModel,
                    host = host,
                )
            }
        }
        // Profile-scoped keys have no extra content below the row.
        CellStatus.PROFILE -> Unit
    }
}
