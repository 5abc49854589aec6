/*
 * Shows the profile manager as a movable dialog with three tabs: app profiles, parameter profiles
 * and translations. showProfilesDialog wraps ProfilesDialogBody in a platform Dialog. The body
 * keeps the selected tab, a host for sub-screens and a map of save-error counts per tab. Each tab
 * screen reports its count through a callback into that map. The header and footer collect the
 * same three store flows on their own, so their counts and labels follow store changes whichever
 * tab is open. Escape is handled by a focus-holding modifier that closes the open sub-screen first
 * and only then the dialog.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.DialogGeometry
import ge.devtool.app.ui.chrome.DialogPlacement
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.LensTrayState
import ge.devtool.app.ui.chrome.MovableDialogBox
import ge.devtool.app.ui.chrome.frostedGlassFill
import ge.devtool.app.ui.chrome.glassLift
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.rememberLensTrayState
import ge.devtool.app.ui.chrome.segmentTray
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.traySegment
import ge.devtool.app.ui.chrome.uiId

/**
 * The Profiles manager as a floating, movable dialog. Escape or [onDismiss] closes it.
 */
@Composable
fun showProfilesDialog(
    profiles: ProfileSelector,
    params: ParamProfileViewModel,
    items: ItemStore,
    onDismiss: () -> Unit,
    scopeId: String? = null,
    title: String? = null,
    onSelect: ((String) -> Unit)? = null,
) {
    // Escape is handled by focusOnEscape inside the body.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth is off so the size comes from defaultPlacement rather than the
        // platform. The size modifier that MovableDialogBox hands over becomes the body's
        // headerModifier, so it lands on the TabSwitcher row. The title and onSelect are packed
        // into one LabeledAction, which only the Apps tab receives.
        MovableDialogBox(
            placement = defaultPlacement,
            modifier = Modifier.pointerInput(Unit) { detectTapGestures { onDismiss() } },
        ) { sizeModifier ->
            ProfilesDialogBody(
                profiles, params, items, onDismiss, scopeId, LabeledAction(title, onSelect),
                modifier = Modifier.fillMaxSize(), headerModifier = sizeModifier,
            )
        }
    }
}

/**
 * Dialog content, usable without the Dialog wrapper. ProfileSelector feeds Apps,
 * ParamProfileViewModel feeds Params and ItemStore feeds Translations. scopeId only matters for
 * whether it is null, which picks the Apps and Params file names. initialTab is read once, when
 * tab state is first remembered, so later changes to it have no effect.
 */
@Composable
fun ProfilesDialogBody(
    profiles: ProfileSelector,
    params: ParamProfileViewModel,
    items: ItemStore,
    onDismiss: () -> Unit,
    scopeId: String?,
    label: LabeledAction,
    modifier: Modifier = Modifier,
    initialTab: SectionTab = SectionTab.Apps,
    headerModifier: Modifier = Modifier,
) {
    // Tab state is local. Both the header tray and the Apps screen's onSelectTab write it, and
    // switching tabs swaps which screen is composed.
    var tab by remember { mutableStateOf(initialTab) }
    // Sub-screens render in place of the list content while the tray and footer stay visible.
    val host = remember { ContentHost() }
    // Per-tab save-error counts, summed into the footer status.
    val counts = remember { mutableStateMapOf<SectionTab, Int>() }
    // Shared by the tab screens; rebuilt when one of the stores changes.
    val input = remember(profiles, params, items) { InputController() }

    // With a scope the tabs use the scoped profile files.
    val hasScope = scopeId != null
    // One shape drives the lift, the clip and the border, so the shadow, the fill and the 1 dp rim
    // share the same corners.
    val shape = RoundedCornerShape(InsetCards.radius)
    // Escape closes an open sub-screen first; only at the list root does it dismiss the dialog.
    Box(
        modifier
            .uiId("profiles.dialog")
            .glassLift(shape)
            .clip(shape)
            .then(if (ConductorChromeTokens.isGlass()) Modifier.frostedGlassFill() else Modifier.background(ConductorChromeTokens.bg1))
            .border(1.dp, if (ConductorChromeTokens.isGlass()) GlassFills.rim else ConductorChromeTokens.border, shape)
            .focusOnEscape(host.content == null) { if (host.content != null) host.close() else onDismiss() },
    ) {
        // The order is fixed: header, hairline, weighted content, hairline, footer. The footer
        // stays at the bottom because only the content box takes the leftover height.
        Column(Modifier.fillMaxSize()) {
            // onTab writes the local tab state. headerModifier is applied to the header row only,
            // not to the whole body.
            TabSwitcher(tab, { tab = it }, profiles, params, items, onDismiss, headerModifier)
            HairLine()
            // Weight-filled so the footer below stays anchored to the dialog's bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Only the selected tab's screen is in composition. A screen's count entry
                // therefore changes only while that screen is shown, or when it leaves.
                when (tab) {
                    // Scoped file names live in a profiles/ subfolder, and unscoped ones are flat
                    // files in the root. For example, scopeId "x" gives "profiles/apps.json", and
                    // null gives "app_profiles.json".
                    SectionTab.Apps -> AppsScreen(
                        profiles,
                        host,
                        fileName = if (hasScope) "profiles/apps.json" else "app_profiles.json",
                        action = label,
                        controller = input.apps,
                        onSelectTab = { tab = it },
                        onCount = { counts[SectionTab.Apps] = it },
                    )

                    // Params receives only its panel state, while Translations gets the whole
                    // controller.
                    SectionTab.Params -> ParamsScreen(
                        params,
                        host,
                        fileName = if (hasScope) "profiles/params.json" else "param_profiles.json",
                        panel = input.params,
                        onCountChanged = { counts[SectionTab.Params] = it },
                    )

                    // Translations takes no file name, so scopeId does not affect it.
                    SectionTab.Translations -> TranslationsScreen(
                        items,
                        host,
                        controller = input,
                        onCountChanged = { counts[SectionTab.Translations] = it },
                    )
                }
                // Sub-screen layered over the list content.
                host.content?.invoke()
            }
            // counts.values.sum() adds whatever the tabs reported. An empty map sums to 0, so the
            // footer shows no errors until a screen reports. For example, Apps 2 and Params 1
            // gives 3.
            HairLine()
            TabFooter(tab, profiles, params, items, counts.values.sum(), onDismiss)
        }
    }
}

/** Keeps keyboard focus parked on the dialog so Escape works with no mouse interaction. */
@Composable
private fun Modifier.focusOnEscape(atRoot: Boolean, onEscape: () -> Unit): Modifier {
    // The requester is remembered, so the LaunchedEffect and the modifier chain refer to the same
    // instance across recompositions.
    val focus = remember { FocusRequester() }
    // A failed focus request is ignored. Focus comes back whenever a sub-screen closes, since the
    // closed sub-screen took the focused field with it.
    LaunchedEffect(atRoot) { if (atRoot) runCatching { focus.requestFocus() } }
    // focusRequester comes before focusable so the requester attaches to this node's own focus
    // target, which is what makes the request give the dialog box focus.
    return focusRequester(focus).focusable().onKeyEvent {
        // Only the key-down of Escape is consumed. Key-up and every other key return false and
        // pass on to other handlers, so text fields keep their typing.
        if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
            onEscape(); true
        } else {
            false
        }
    }
}

/** Reports [count] through [onChange] whenever it changes, and 0 when leaving composition. */
@Composable
fun notifyCountChanged(count: Int, onChange: (Int) -> Unit) {
    // The callback is held in updated state so the effects below always call the latest lambda
    // without restarting when the parent passes a new one.
    val current = rememberUpdatedState(onChange)
    // Keyed on count, this runs on first composition and again on each change. Reporting an
    // unchanged value does not rerun it.
    LaunchedEffect(count) { current.value(count) }
    // Leaving zeroes the footer (parent state outlives the screen's composition).
    DisposableEffect(Unit) { onDispose { current.value(0) } }
}

/** Footer save status: error count, empty state, or saved. */
@Composable
private fun SaveStatus(errorCount: Int, empty: Boolean) {
    // The branches are exclusive and checked in order. Errors win over empty, and empty wins over
    // saved, so a count of 1 shows the warning even when nothing else is stored.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (errorCount > 0) {
            Icon(ConductorIcons.warning, null, 12.dp, tint = ConductorChromeTokens.fail)
            Text("${formatCount(errorCount, "error")} · not saved", color = ConductorChromeTokens.fail, maxLines = 1, style = tightTextStyle(12.sp))
        } else if (empty) {
            Text("Nothing saved yet", color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(12.sp))
        } else {
            Icon(ConductorIcons.check, null, 11.dp, tint = ConductorChromeTokens.pass)
            Text("Saved", color = ConductorChromeTokens.textDim, maxLines = 1, style = tightTextStyle(12.sp))
        }
    }
}

/** One tab segment: label plus mono count. */
@Composable
private fun TabSegment(state: LensTrayState, tab: SectionTab, label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // Height and horizontal padding are fixed. traySegment gets the shared tray state and this
    // tab, and the segment's click handling comes from that modifier.
    Row(
        Modifier.height(30.dp).traySegment(state, tab, selected, onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the label colour marks the selection. The count keeps the muted colour on every
        // segment.
        Text(label, color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textDim, maxLines = 1, style = tightTextStyle(13.sp, fontWeight = FontWeight.Medium))
        Text(count.toString(), color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(11.sp, fontFamily = AppFonts.mono))
    }
}

/**
 * Builds the header row: icon, title, a segmented tab tray with live counts, a spacer and a close
 * button. It only reads the stores and never writes them.
 */
@Composable
private fun TabSwitcher(
    tab: SectionTab,
    onTab: (SectionTab) -> Unit,
    profiles: ProfileSelector,
    params: ParamProfileViewModel,
    items: ItemStore,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appProfiles by profiles.profiles.collectAsState()
    val paramProfiles by params.profiles.collectAsState()
    val itemKeys by items.state.collectAsState()
    // The Translations count is the first key's translation count.
    val selectedKey = itemKeys.entries.firstOrNull()
    // With no keys, or a first key whose languages are null, the count is 0.
    val langCount = selectedKey?.languages?.size ?: 0
    // One tray state is shared by the tray and every segment, so selection and highlight are drawn
    // against the same state.
    val chrome = rememberLensTrayState()
    Row(
        modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(start = 20.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(ConductorChromeTokens.accentBg),
            contentAlignment = Alignment.Center,
        ) { Icon(ConductorIcons.profiles(), null, 16.dp, tint = ConductorChromeTokens.PillBg.indigoFg) }
        Text("Profiles", color = ConductorChromeTokens.text, maxLines = 1, style = tightTextStyle(17.sp, fontWeight = FontWeight.SemiBold))
        // Segmented tab tray.
        Row(
            Modifier.padding(start = 8.dp).segmentTray(chrome, tab).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Segments follow the declaration order of SectionTab.entries, and each one shows its
            // own count whichever tab is selected.
            SectionTab.entries.forEach { t ->
                val count = when (t) {
                    SectionTab.Apps -> appProfiles.size
                    SectionTab.Params -> paramProfiles.size
                    SectionTab.Translations -> langCount
                }
                TabSegment(chrome, t, t.label, count, selected = t == tab, onClick = { onTab(t) })
            }
        }
        // The weighted empty box takes the free width and pushes the close button to the right
        // edge.
        Box(Modifier.weight(1f))
        // Close and the footer's Done both call onDismiss directly. Neither closes an open
        // sub-screen first, unlike Escape.
        HoverIconButton(ConductorIcons.close, "Close", onDismiss, size = 32)
    }
}

/**
 * Dialog footer: what runs use from the current tab, the save status and the Done action.
 */
@Composable
private fun TabFooter(
    tab: SectionTab,
    profiles: ProfileSelector,
    params: ParamProfileViewModel,
    items: ItemStore,
    errorCount: Int,
    onDismiss: () -> Unit,
) {
    val appProfiles by profiles.profiles.collectAsState()
    val paramProfiles by params.profiles.collectAsState()
    val itemKeys by items.state.collectAsState()
    // First translation key; its language label shows on the Translations tab.
    val selectedKey = itemKeys.entries.firstOrNull()
    // Comparing with true turns a null key or null languages into false, so hasItems is true only
    // when the first key has at least one language.
    val hasItems = selectedKey?.languages?.isNotEmpty() == true
    // The label comes from RunAnalyzer.autoLabel applied to the first key, and is null when there
    // are no keys.
    val strategy = selectedKey?.let(RunAnalyzer::autoLabel)
    val selectedApp by profiles.selectedProfile.collectAsState()
    val selectedParamProfile by params.selectedProfile.collectAsState()
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each tab names what a run uses from its selection; an empty Translations tab shows nothing.
        if (!(tab == SectionTab.Translations && !hasItems)) {
            // The "Runs use" prefix shows for Apps and Params even when nothing is selected. For
            // Translations it shows only when hasItems is true.
            DimText("Runs use", Modifier.padding(end = 4.dp))
        }
        when (tab) {
            SectionTab.Apps -> {
                // When no app profile is selected, the pill shows "None" in the warn colour.
                LabeledValue("App", selectedApp?.name)
            }

            SectionTab.Params ->
                LabeledValue("Params", selectedParamProfile?.name)

            // Without items this branch draws nothing, which matches the hidden prefix above.
            SectionTab.Translations -> if (hasItems) {
                // The "—" hint with warn off means a null label shows as a neutral dash, not a
                // warning.
                LabeledValue("Language", strategy, hint = "—", warn = false)
            }
        }
        Box(Modifier.weight(1f))
        // Empty needs all three stores to be empty. One app profile and no errors is enough to
        // show "Saved".
        SaveStatus(errorCount, empty = appProfiles.isEmpty() && paramProfiles.isEmpty() && !hasItems)
        // Done only dismisses and triggers no save.
        ActionButton("Done", onClick = onDismiss, variant = ButtonVariant.Primary)
    }
}

/** One "label value" pill, width-capped and ellipsized so a long name can't widen the footer. */
@Composable
private fun LabeledValue(label: String, value: String?, hint: String = "None", warn: Boolean = true) {
    // widthIn comes after the 12 dp padding, so the 220 dp cap applies to the content. The whole
    // pill can reach 244 dp.
    Row(
        Modifier.height(30.dp).pillControl().padding(horizontal = 12.dp).widthIn(max = 220.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(12.5.sp))
        // A null value falls back to hint. The warn colour is used only when the value is null and
        // warn is true. A present value is always drawn in the normal text colour and ellipsized
        // at the cap.
        Text(value ?: hint, color = if (value == null && warn) ConductorChromeTokens.warn else ConductorChromeTokens.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = tightTextStyle(12.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * The default size is 1120 × 760 dp, and the dialog cannot be resized below 760 × 520 dp.
 */
private val defaultPlacement = DialogPlacement(
    DialogGeometry(
        defaultSize = DpSize(1120.dp, 760.dp),
        minSize = DpSize(760.dp, 520.dp),
    ),
)
