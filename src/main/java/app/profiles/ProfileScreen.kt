/*
 * Compose UI for parameter profiles: a list row with status and actions, an empty-state prompt, an
 * add/rename editor dialog and a delete confirmation. profileRow sends simple actions straight to
 * ParamProfileViewModel and opens dialogs through ContentHost, which shows and later closes them.
 * profileEditor reads the current profile list from the view model, validates the typed name on
 * every recomposition, and only enables confirming while the name is valid. The delete dialog's
 * text comes from the profile's value count and, for the active profile, from the first other
 * profile in the view model's list.
 */
package app.profiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * Takes the RowScope explicitly so its children can use row weights. The status line reads as a
 * count in the warn colour when missing is positive (3 gives "3 missing") and as "Complete" in
 * muted text when it is zero or negative.
 */
@Composable
fun profileRow(
    row: RowScope,
    profile: Profile,
    active: Boolean,
    missing: Int,
    vm: ParamProfileViewModel,
    host: ContentHost,
) {
    // run makes the RowScope the receiver, which is what puts Modifier.weight in scope for the
    // column below.
    row.run {
        // Weight 1f gives this column all leftover width, so the pill and overflow menu keep their
        // natural size at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            SlotRow(Modifier) { profileLabel(profile = profile, active = active, row = this) }
            Text(
                text = if (missing > 0) "$missing missing" else "Complete",
                color = if (missing > 0) {
                    ConductorChromeTokens.warn
                } else {
                    ConductorChromeTokens.textMuted
                },
                maxLines = 1,
                style = tightTextStyle(11.5.sp),
            )
        }
        // The quick pill shows only for inactive profiles; the menu keeps the same action but
        // disables it when the profile is already active.
        if (!active) {
            pillButton("Set active") { vm.selectProfile(profile.id) }
        }
        OverflowMenu(
            description = "Profile actions",
            actions = listOf(
                ToolbarAction(
                    label = "Set active",
                    icon = ConductorIcons.check,
                    enabled = !active,
                    onClick = { vm.selectProfile(profile.id) },
                ),
                ToolbarAction(
                    label = "Rename",
                    icon = ConductorIcons.edit,
                    onClick = { openEditor(host, vm, profile) },
                ),
                ToolbarAction(
                    label = "Duplicate",
                    icon = ConductorIcons.copy,
                    onClick = { vm.duplicateProfile(profile.id) },
                ),
                ToolbarAction(
                    label = "Delete profile",
                    icon = ConductorIcons.trash,
                    destructive = true,
                    onClick = { showDeleteDialog(host, vm, profile, active) },
                ),
            ),
        )
    }
}

/**
 * weight(1f, fill = false) lets a long name shrink and ellipsize so the badge stays visible, while
 * a short name does not stretch and push the badge away.
 */
@Composable
private fun profileLabel(
    profile: Profile,
    active: Boolean,
    row: RowScope,
) {
    Text(
        text = profile.name,
        modifier = with(row) { Modifier.weight(1f, fill = false) },
        color = ConductorChromeTokens.text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = tightTextStyle(13.sp, FontWeight.SemiBold),
    )
    if (active) {
        ActiveBadge()
    }
}

@Composable
fun emptyState(onAdd: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
    ) {
        Text(
            text = "No profiles yet",
            color = ConductorChromeTokens.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "A profile holds a value for each key. Units read them as @key.",
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            maxLines = 1,
        )
        ActionButton(
            label = "Add profile",
            onClick = onAdd,
            variant = ButtonVariant.Primary,
            icon = ConductorIcons.plus,
        )
    }
}

/**
 * clickable comes before padding in the chain, so the horizontal padding is part of the tap
 * target.
 */
@Composable
private fun pillButton(
    label: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .height(24.dp)
            .pillControl()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = ConductorChromeTokens.text,
            maxLines = 1,
            style = tightTextStyle(11.5.sp, FontWeight.Medium),
        )
    }
}

/**
 * A null profile opens the editor in add mode; a non-null one opens it in rename mode.
 */
fun openEditor(
    host: ContentHost,
    vm: ParamProfileViewModel,
    profile: Profile?,
) {
    host.show {
        // The editor closes itself through host.close on save and on dismiss.
        profileEditor(vm, profile, onDone = host::close)
    }
}

private fun showDeleteDialog(
    host: ContentHost,
    vm: ParamProfileViewModel,
    profile: Profile,
    active: Boolean,
) {
    // The profile is removed only through the dialog's onClick.
    host.showConfirmation(
        ActionSpec(
            title = "Delete profile “${profile.name}”?",
            subtitle = deleteMessage(profile),
            detail = deleteConsequence(profile, active, vm),
            label = "Delete profile",
            onClick = { vm.removeProfile(profile.id) },
        ),
    )
}

private fun deleteMessage(
    profile: Profile,
): String {
    val valueCount = profile.values.size
    // Zero values get their own sentence; otherwise the verb agrees with the count, with "is" for
    // exactly one and "are" for any other count.
    val valuesText = if (valueCount == 0) {
        "It has no values."
    } else {
        "Its ${formatCount(valueCount, "value")} " +
            "${if (valueCount == 1) "is" else "are"} removed."
    }
    return "$valuesText Units that use @profile.${profile.name}.key or import it stop resolving."
}

private fun deleteConsequence(
    profile: Profile,
    active: Boolean,
    vm: ParamProfileViewModel,
): String? {
    // Only the active profile's deletion needs a note about which profile becomes active; for an
    // inactive one the detail is null.
    if (!active) return null
    // Reads the list once, when the dialog is built, and takes the first profile in list order
    // other than this one. With no other profile, next is null.
    val next = vm.profiles.value.firstOrNull { it.id != profile.id }
    return if (next == null) {
        "No profile is active after this."
    } else {
        "“${next.name}” becomes the active profile."
    }
}

@Composable
private fun profileEditor(
    vm: ParamProfileViewModel,
    profile: Profile?,
    onDone: () -> Unit,
) {
    // Collecting as state makes validation rerun whenever the profile list changes while the
    // dialog is open.
    val profiles by vm.profiles.collectAsState()
    // remember keeps the typed text across recompositions. It starts from the existing name in
    // rename mode and from an empty string in add mode.
    var name by remember { mutableStateOf(profile?.name.orEmpty()) }
    // The edited profile's id is passed along, and it is null when adding.
    val error = ProfileValidator.validateProfileName(name, profiles, profile?.id)
    // Saving is disabled while the name is invalid.
    val onSave: (() -> Unit)? = if (error == null) {
        {
            if (profile == null) vm.addProfile(name.trim()) else vm.renameProfile(profile.id, name)
            onDone()
        }
    } else {
        null
    }
    // A null onConfirm is how the dialog receives the disabled state for an invalid name.
    MessageDialog(
        title = if (profile == null) "Add profile" else "Rename profile",
        confirmLabel = if (profile == null) "Add profile" else "Rename",
        onConfirm = onSave,
        onDismiss = onDone,
    ) {
        DimText("Name")
        // The error styling waits until something is typed, so a freshly opened empty field is not
        // shown as an error even though saving stays disabled. Submitting calls onSave only when
        // it is non-null, so Enter does nothing while the name is invalid.
        TextInput(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "staging",
            singleLine = true,
            isError = error != null && name.isNotEmpty(),
            onSubmit = { onSave?.invoke() },
            onEscape = onDone,
            autoFocus = true,
        )
        if (error != null && name.isNotEmpty()) {
            WarningText(error)
        } else {
            // Previews the reference form from the trimmed name, so " staging " gives "Units use
            // @staging.key" and a blank field gives "@name.key".
            Text(
                text = "Units use @${name.trim().ifEmpty { "name" }}.key",
                color = ConductorChromeTokens.textMuted,
                maxLines = 1,
                style = tightTextStyle(11.5.sp),
            )
        }
    }
}
