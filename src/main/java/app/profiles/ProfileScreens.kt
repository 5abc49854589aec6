/*
 * Renders the app-profile detail panel and a larger add-app editor, both driven by a mutable
 * DraftText that ProfileFields writes into on every keystroke. Each composition checks the draft
 * with ProfileValidator.validateAppName and reports 0 or 1 warnings upward through
 * notifyCountChanged. For an existing profile, each valid edit is written back at once through
 * ProfileSelector.replaceProfile. New apps are created only when "Add app" is pressed. Deletion
 * opens a confirmation ActionSpec through ContentHost, and deep uninstall calls the
 * caller-supplied LabeledAction.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * App profile screens: the app detail panel (or new-app form) and the
 * add-app screen with its step cards.
 */
@Composable
internal fun ProfilesScreen(
    profile: AppProfile?,
    draftStore: DraftStore,
    profileSelector: ProfileSelector,
    contentHost: ContentHost,
    activeDetailAction: LabeledAction,
    onWarningCount: (Int) -> Unit
) {
    // Both flows are collected as state, so the panel recomposes when the profile list or the
    // selection changes. The active flag compares ids, not instances, so a changed copy of the
    // selected profile still counts as active.
    val profiles by profileSelector.profiles.collectAsState()
    val selectedProfile by profileSelector.selectedProfile.collectAsState()
    val active = profile != null && profile.id == selectedProfile?.id
    // Editing starts from the profile's values; adding uses the stored draft.
    val draft = if (profile == null) {
        draftStore.draft
    } else {
        // Keyed on profile.id, so switching to another profile rebuilds the draft from that
        // profile's stored values. Recompositions for the same id keep the text the user typed.
        remember(profile.id) {
            DraftText(profile.name, profile.androidPackageId, profile.iosAppId)
        }
    }
    // The profile's own id is passed, or null in add mode. A null result means the draft is
    // accepted, and the warning, save and enabled checks below all rely on that.
    val mainViolation = ProfileValidator.validateAppName(
        draft.name,
        draft.androidPackageId,
        draft.iosAppId,
        profiles,
        profile?.id
    )
    // In add mode an empty draft shows no warning, so a fresh form does not open with an error.
    // For example, a new form with all three fields blank has hasContent() false, so the warning
    // is null and the reported count is 0. In edit mode any violation is shown.
    val warning = mainViolation.takeIf { profile != null || draft.hasContent() }
    // Runs on every composition, so the reported count follows the current draft: 1 while a
    // warning is shown, 0 otherwise.
    notifyCountChanged(if (warning != null) 1 else 0, onWarningCount)
    // Called after ProfileFields has already changed the draft, so it validates again instead of
    // reusing mainViolation, which was computed before the edit. Saved values are trimmed: typing
    // " Shop " stores "Shop" while the field still shows the spaces. Add mode never saves here
    // because profile is null. The lambda ends in Unit so its result type matches onChange.
    val saveWatchedProfile = {
        if (profile != null &&
            ProfileValidator.validateAppName(
                draft.name,
                draft.androidPackageId,
                draft.iosAppId,
                profiles,
                profile.id
            ) == null
        ) {
            profileSelector.replaceProfile(
                profile.copy(
                    name = draft.name.trim(),
                    androidPackageId = draft.androidPackageId.trim(),
                    iosAppId = draft.iosAppId.trim()
                )
            )
        }
        Unit
    }
    // A fixed-width side panel as tall as its parent. The weighted spacer further down relies on
    // this full height.
    Column(
        modifier = Modifier.width(400.dp).fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // "Set active" stores the selection by id, and only for an existing profile. The close
        // button calls draftStore::reset in both modes, including edit mode, where the visible
        // draft is the remembered one.
        ProfileHeader(profile, draft.name, active, {
            if (profile != null) {
                profileSelector.saveSelection(profile.id)
            }
        }, draftStore::reset)
        Divider()
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Stacked layout. In edit mode every keystroke goes through saveWatchedProfile; in add
            // mode it does nothing, because profile is null.
            ProfileFields(
                draft = draft,
                side = false,
                onChange = saveWatchedProfile
            )
            if (warning != null) {
                WarningText(warning)
            }
            // Add and Cancel buttons appear only in add mode. Existing profiles save on each valid
            // keystroke, so they have no save button.
            if (profile == null) {
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // addProfile receives the untrimmed draft values. The id of the profile it
                    // returns goes to draftStore.resetWithLabel. The button stays disabled while
                    // the draft is empty or a warning is shown.
                    ActionButton(
                        label = "Add app",
                        onClick = {
                            draftStore.resetWithLabel(
                                profileSelector.addProfile(
                                    name = draft.name,
                                    androidId = draft.androidPackageId,
                                    iosAppId = draft.iosAppId
                                ).id
                            )
                        },
                        variant = ButtonVariant.Primary,
                        icon = ConductorIcons.plus,
                        enabled = draft.hasContent() && warning == null
                    )
                    ActionButton(
                        label = "Cancel",
                        onClick = draftStore::reset
                    )
                }
            }
        }
        // The weighted Box takes the leftover height, pushing the action row to the bottom of the
        // full-height panel.
        if (profile != null) {
            Divider()
            UsedForList()
            Box(modifier = Modifier.weight(1f))
            Divider()
            ProfileActions(profile, active, profiles, profileSelector, contentHost, activeDetailAction)
        }
    }
}

@Composable
private fun ProfileHeader(
    profile: AppProfile?,
    draftName: String,
    active: Boolean,
    onUse: () -> Unit,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(RowHeight).padding(start = 18.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While the name field is blank, the header falls back to the stored profile name, so the
        // title never goes empty in edit mode. Add mode always shows "New app".
        Text(
            text = if (profile == null) {
                "New app"
            } else if (draftName.isBlank()) {
                profile.name
            } else {
                draftName
            },
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = tightTextStyle(14.sp, FontWeight.Bold)
        )
        // For an existing profile, either the active badge or a button to make it active. Add mode
        // shows neither, only the close button.
        if (profile != null) {
            if (active) {
                ActiveBadge()
            } else {
                ActionButton(
                    label = "Set active",
                    onClick = onUse,
                    icon = ConductorIcons.check
                )
            }
        }
        HoverIconButton(ConductorIcons.close, "Close details", onClick = onClose)
    }
}

/**
 * Each input writes straight into the draft's mutable field before calling onChange, so the
 * callback already sees the new value. When side is true, the Android and iOS inputs sit in two
 * equal-weight columns; otherwise they are stacked.
 */
@Composable
private fun ProfileFields(
    draft: DraftText,
    side: Boolean,
    onChange: () -> Unit
) {
    DimText("Name")
    TextInput(
        value = draft.name,
        onValueChange = {
            draft.name = it
            onChange()
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Shop app"
    )
    if (side) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DimText("Android package", Modifier.padding(top = 6.dp))
                TextInput(
                    value = draft.androidPackageId,
                    onValueChange = {
                        draft.androidPackageId = it
                        onChange()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "com.example.app",
                    singleLine = true,
                    label = "Android"
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DimText("iOS bundle ID", Modifier.padding(top = 6.dp))
                TextInput(
                    value = draft.iosAppId,
                    onValueChange = {
                        draft.iosAppId = it
                        onChange()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "com.example.app.ios",
                    singleLine = true,
                    label = "iOS"
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DimText("Android package", Modifier.padding(top = 6.dp))
            TextInput(
                value = draft.androidPackageId,
                onValueChange = {
                    draft.androidPackageId = it
                    onChange()
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "com.example.app",
                singleLine = true,
                label = "Android"
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DimText("iOS bundle ID", Modifier.padding(top = 6.dp))
            TextInput(
                value = draft.iosAppId,
                onValueChange = {
                    draft.iosAppId = it
                    onChange()
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "com.example.app.ios",
                singleLine = true,
                label = "iOS"
            )
        }
        // A hint that appears only in the stacked layout, and only when Android is filled and iOS
        // is blank. For example, "com.example.app" with an empty iOS field shows the hint; filling
        // iOS or clearing Android hides it.
        if (draft.iosAppId.isBlank() && !draft.androidPackageId.isBlank()) {
            Text(
                text = "Optional. Add it to run Units on iOS.",
                color = ConductorChromeTokens.textMuted,
                maxLines = 1,
                style = tightTextStyle(11.5.sp)
            )
        }
    }
}

/**
 * A fixed two-item bullet list. Each bullet is a 5dp indigo dot clipped to a circle.
 */
@Composable
private fun UsedForList() {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        DimText("Used for")
        listOf("Default appId in Units", "Firebase and plugins").forEach {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Box(
                    Modifier.size(5.dp).clip(CircleShape).background(ConductorChromeTokens.indigo)
                )
                Text(
                    text = it,
                    color = ConductorChromeTokens.text,
                    maxLines = 1,
                    style = tightTextStyle(12.sp)
                )
            }
        }
    }
}

@Composable
private fun ProfileActions(
    profile: AppProfile,
    active: Boolean,
    profiles: List<AppProfile>,
    profileSelector: ProfileSelector,
    contentHost: ContentHost,
    activeDetailAction: LabeledAction
) {
    // uninstallUnavailable holds the reason text, and null means the button is enabled. The device
    // check comes first: with no onClick or no label, "No Android device" is shown even when the
    // package is also blank.
    val onDeepUninstall = activeDetailAction.onClick
    val uninstallUnavailable = if (onDeepUninstall == null || activeDetailAction.label == null) {
        "No Android device"
    } else if (profile.androidPackageId.isBlank()) {
        "No Android package"
    } else {
        null
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The package id is trimmed before it is passed to the action. The safe call only matters
        // if the button is somehow clicked while disabled.
        ActionButton(
            label = "Deep uninstall",
            onClick = {
                onDeepUninstall?.invoke(profile.androidPackageId.trim())
            },
            icon = ConductorIcons.device,
            enabled = uninstallUnavailable == null
        )
        // Shows the reason when unavailable, otherwise the action's own label. orEmpty only
        // handles the nullable type, since label is non-null on that path.
        Text(
            text = uninstallUnavailable ?: activeDetailAction.label.orEmpty(),
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = tightTextStyle(11.5.sp)
        )
        // Nothing is deleted here. The built spec is handed to the host's confirmation, and
        // removal runs only from the spec's trailing lambda.
        ActionButton(
            label = "Delete",
            onClick = {
                contentHost.showConfirmation(buildDeleteDialog(profile, active, profiles, profileSelector))
            },
            variant = ButtonVariant.Danger,
            icon = ConductorIcons.trash
        )
    }
}

private fun buildDeleteDialog(
    profile: AppProfile,
    active: Boolean,
    profiles: List<AppProfile>,
    profileSelector: ProfileSelector
): ActionSpec {
    // newActive is the first other profile in list order, used only for the dialog's wording. For
    // profiles [A, B], deleting active A reads "“B” becomes the active app." Deleting the only
    // profile while it is active reads "No app is active after this." Deleting an inactive profile
    // shows no detail line.
    val newActive = profiles.firstOrNull { it.id != profile.id }
    return ActionSpec(
        title = "Delete app “${profile.name}”?",
        subtitle = "Its package and bundle ID are removed from this project.",
        detail = if (!active) {
            null
        } else if (newActive != null) {
            "“${newActive.name}” becomes the active app."
        } else {
            "No app is active after this."
        },
        label = "Delete app"
    ) {
        // The spec's action. It runs only when the user confirms, and removes by id.
        profileSelector.removeProfile(profile.id)
    }
}

/**
 * Unlike ProfilesScreen, this validates against an empty list and passes no profile id. The
 * warning stays hidden until the draft has content, and the count is reported on every
 * composition.
 */
@Composable
internal fun AppEditor(
    profileSelector: ProfileSelector,
    draft: DraftText,
    onAppAdded: () -> Unit,
    onSelectTab: (SectionTab) -> Unit,
    onWarningCount: (Int) -> Unit
) {
    val warning = ProfileValidator.validateAppName(
        draft.name,
        draft.androidPackageId,
        draft.iosAppId,
        emptyList()
    ).takeIf { draft.hasContent() }
    notifyCountChanged(if (warning != null) 1 else 0, onWarningCount)
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconTitleRow(
            ConductorIcons.device,
            "Which app does this project test?",
            "Units launch it. Firebase and plugins target it."
        )
        Row(
            modifier = Modifier.width(560.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Step 1 is always drawn active and its click does nothing. Steps 2 and 3 only ask the
            // caller to switch tabs.
            TabCard(1, "App", "Package and bundle ID", true, Modifier.weight(1f)) {}
            TabCard(2, "Params", "Values per environment", false, Modifier.weight(1f)) {
                onSelectTab(SectionTab.Params)
            }
            TabCard(3, "Translations", "Text per language", false, Modifier.weight(1f)) {
                onSelectTab(SectionTab.Translations)
            }
        }
        InsetCard {
            // No per-keystroke save here: edits stay in the draft until "Add app", after which
            // onAppAdded runs.
            ProfileFields(draft = draft, side = true, onChange = {})
            if (warning != null) {
                WarningText(warning, modifier = Modifier.padding(top = 4.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The profile returned by addProfile is ignored here. onAppAdded runs right after,
                // and the draft is not reset by this screen.
                ActionButton(
                    label = "Add app",
                    onClick = {
                        profileSelector.addProfile(
                            name = draft.name,
                            androidId = draft.androidPackageId,
                            iosAppId = draft.iosAppId
                        )
                        onAppAdded()
                    },
                    variant = ButtonVariant.Primary,
                    icon = ConductorIcons.plus,
                    enabled = draft.hasContent() && warning == null
                )
                Box(modifier = Modifier.weight(1f))
                // Leaves without adding anything, and the typed draft is kept as it is.
                ClickableLabel("Skip to Params") {
                    onSelectTab(SectionTab.Params)
                }
            }
        }
    }
}

/**
 * The active flag changes only colours: card background and border, number circle fill and border,
 * and number colour. Clipping comes before clickable so the press feedback stays inside the
 * rounded corners. Padding comes after it, so the whole padded card responds to clicks.
 */
@Composable
private fun TabCard(
    number: Int,
    title: String,
    subtitle: String,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.clip(RoundedCornerShape(8.dp))
            .background(if (active) ConductorChromeTokens.accentBg else Color.Transparent)
            .border(
                1.dp,
                if (active) ConductorChromeTokens.accentBorder else ConductorChromeTokens.border,
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 22dp circle holding the step number, centred. It is filled only when the card is
        // active.
        Box(
            modifier = Modifier.size(22.dp)
                .clip(CircleShape)
                .background(if (active) ConductorChromeTokens.indigoDim else Color.Transparent)
                .border(
                    1.dp,
                    if (active) ConductorChromeTokens.indigoDim else ConductorChromeTokens.borderStrong,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = number.toString(),
                color = if (active) Color.White else ConductorChromeTokens.textDim,
                style = tightTextStyle(11.sp, FontWeight.SemiBold)
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = title,
                color = ConductorChromeTokens.text,
                maxLines = 1,
                style = tightTextStyle(12.5.sp, FontWeight.SemiBold)
            )
            // The subtitle is cut to one line with an ellipsis, because three cards share the
            // 560dp row.
            Text(
                text = subtitle,
                color = ConductorChromeTokens.textDim,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = tightTextStyle(11.sp)
            )
        }
    }
}
