/*
 * Renders the apps screen from two shared sources: a ProfileSelector that supplies the profile
 * list and saved selection, and a DraftStore that holds editingId, creatingNew and searchQuery.
 * AppsContent collects both flows as state. With no profiles it shows only the editor. Otherwise
 * it lays out a toolbar, a filtered AppList and a status strip, plus ProfilesScreen on the right
 * when an app is being edited or created. Row clicks and the New app button write to the
 * DraftStore, which decides what is highlighted and whether the right pane is shown. The radio in
 * each row calls saveSelection, so the saved selection is kept separate from the highlighted row.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * Two-pane apps screen: the app list with active badges and per-row make-active radios on the
 * left and, while an app is being edited or created, a 1dp divider and the profile form on the right.
 */
@Composable
internal fun AppsScreen(
    selector: ProfileSelector,
    host: ContentHost,
    fileName: String,
    action: LabeledAction,
    controller: DraftStore,
    onSelectTab: (SectionTab) -> Unit,
    onCount: (Int) -> Unit,
) = Box(Modifier.uiId("profiles.apps").fillMaxSize()) {
    AppsContent(selector, host, fileName, action, controller, onSelectTab, onCount)
}

@Composable
private fun AppsContent(
    selector: ProfileSelector,
    host: ContentHost,
    fileName: String,
    action: LabeledAction,
    controller: DraftStore,
    onSelectTab: (SectionTab) -> Unit,
    onCount: (Int) -> Unit,
) {
    // Collecting both flows as state makes this screen recompose whenever the selector emits a new
    // list or a new selection.
    val profiles by selector.profiles.collectAsState()
    val selection by selector.selectedProfile.collectAsState()
    if (profiles.isEmpty()) {
        // With an empty list, only the editor is shown. Its callback reads selector.profiles.value
        // at call time rather than the captured empty list and takes the last profile's id, so at
        // least one profile must exist when it runs.
        AppEditor(selector, controller.draft, { controller.resetWithLabel(selector.profiles.value.last().id) }, onSelectTab, onCount)
        return
    }
    // Null when editingId is null or names an id that is no longer in the list, for example after
    // that profile was removed.
    val active = profiles.firstOrNull { it.id == controller.editingId }
    // Runs during composition, so a count of 0 is reported again on every recomposition while
    // nothing is being edited or created.
    if (active == null && !controller.creatingNew) notifyCountChanged(0, onCount)
    Row(Modifier.fillMaxSize()) {
        // Weight 1f lets the left pane take all width not used by the divider and the right pane.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // The search field writes straight into controller.searchQuery and may shrink but is
            // capped at 280dp. New app sets creatingNew and clears editingId, so the right pane
            // opens with a null profile instead of the highlighted one.
            TwoSlotRow(
                left = {
                    SearchField(
                        value = controller.searchQuery,
                        onValueChange = { controller.searchQuery = it },
                        placeholder = "Search name or package",
                        modifier = Modifier.weight(1f, fill = false).widthIn(max = 280.dp),
                    )
                },
                right = {
                    ActionButton(
                        label = "New app",
                        onClick = {
                            controller.creatingNew = true
                            controller.editingId = null
                        },
                        variant = ButtonVariant.Primary,
                        icon = ConductorIcons.Plus,
                    )
                },
            )
            Divider()
            // The active badge follows the saved selection, while the highlight follows editingId.
            // Weight 1f gives the list the leftover height, keeping the note and status strip
            // pinned at the bottom.
            AppList(profiles, selection?.id, controller, selector, Modifier.weight(1f))
            InfoNote(
                "The active app is what Units launch when they have no appId.",
                Modifier.fillMaxWidth().padding(16.dp),
            )
            Divider()
            // Counts are taken over all profiles, not the filtered list. An app with both
            // platforms counts toward both, so 3 apps can read 2 Android and 3 iOS.
            StatusStrip(
                listOf(
                    ListEntry(formatCount(profiles.size, "app")),
                    ListEntry("${profiles.count { it.hasAndroid }} Android"),
                    ListEntry("${profiles.count { it.hasIos }} iOS"),
                ),
                fileName,
            )
        }
        // This is the inverse of the check above, so the right pane appears exactly when no zero
        // count was reported.
        if (active != null || controller.creatingNew) {
            Box(Modifier.width(1.dp).fillMaxHeight().background(ConductorChromeTokens.border))
            ProfilesScreen(active, controller, selector, host, action, onCount)
        }
    }
}

@Composable
private fun AppList(
    profiles: List<AppProfile>,
    activeId: String?,
    draft: DraftStore,
    selector: ProfileSelector,
    modifier: Modifier,
) {
    // Matching is a case-insensitive substring test on the trimmed query. For example, "  Shop "
    // becomes "shop" and matches the name "WebShop" or the package "com.shop.app". A blank query
    // keeps every profile.
    val needle = draft.searchQuery.trim().lowercase()
    val shown = profiles.filter {
        needle.isEmpty() ||
            it.name.lowercase().contains(needle) ||
            it.androidPackageId.lowercase().contains(needle) ||
            it.iosAppId.lowercase().contains(needle)
    }
    Column(modifier.fillMaxWidth()) {
        // The 46dp start padding equals the 2dp accent bar plus the 44dp radio box in AppRow, so
        // the titles line up with the cells. The weights 0.3, 0.37 and 0.33 must match the ones
        // AppRow uses.
        Row(
            Modifier.fillMaxWidth().height(32.dp).padding(start = 46.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimText("Name", Modifier.weight(0.3f))
            DimText("Android package", Modifier.weight(0.37f))
            DimText("iOS bundle ID", Modifier.weight(0.33f))
        }
        Divider()
        // Only the rows scroll; the header above stays fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Clicking a row switches to edit mode by setting editingId and clearing creatingNew.
            // The radio makes the app active without changing what is being edited.
            shown.forEach { p ->
                AppRow(
                    p,
                    isActive = p.id == activeId,
                    isHighlighted = p.id == draft.editingId,
                    onClick = {
                        draft.editingId = p.id
                        draft.creatingNew = false
                    },
                    onMakeActive = { selector.saveSelection(p.id) },
                )
            }
            // The profile list is known to be non-empty here, so this message appears only when
            // the search filters out every app.
            if (shown.isEmpty()) {
                Text(
                    "No apps match.",
                    Modifier.padding(16.dp),
                    color = ConductorChromeTokens.textMuted,
                    style = tightTextStyle(12.sp),
                )
            }
        }
    }
}

@Composable
private fun AppRow(
    profile: AppProfile,
    isActive: Boolean,
    isHighlighted: Boolean,
    onClick: () -> Unit,
    onMakeActive: () -> Unit,
) {
    Column {
        // The background and clickable come before the end padding, so the tint and the tap area
        // cover the full row width. The radio's own clickable takes taps on the radio itself.
        Row(
            Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(
                    if (isHighlighted) ConductorChromeTokens.accentBg.copy(alpha = 0.7f) else Color.Transparent
                )
                .clickable(onClick = onClick)
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar stays 2dp wide even when transparent, so highlighting never shifts the
            // columns.
            Box(
                Modifier.width(2.dp).fillMaxHeight()
                    .background(if (isHighlighted) ConductorChromeTokens.indigo else Color.Transparent)
            )
            Box(Modifier.width(44.dp), contentAlignment = Alignment.Center) {
                SelectionRadio(isActive, onMakeActive)
            }
            Row(
                Modifier.weight(0.3f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = false lets the name use only the width it needs and ellipsize when long,
                // leaving room for the badge.
                Text(
                    profile.name,
                    Modifier.weight(1f, fill = false),
                    color = ConductorChromeTokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = tightTextStyle(12.5.sp, FontWeight.SemiBold),
                )
                if (isActive) ActiveBadge()
            }
            MonoCell(profile.androidPackageId, Modifier.weight(0.37f))
            MonoCell(profile.iosAppId, Modifier.weight(0.33f))
        }
        Divider()
    }
}

@Composable
private fun MonoCell(text: String, modifier: Modifier) {
    // Blank or whitespace-only ids are drawn as a dash in the faint colour.
    Text(
        text.ifBlank { "—" },
        modifier.padding(end = 10.dp),
        color = if (text.isBlank()) ConductorChromeTokens.textFaint else ConductorChromeTokens.text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = tightTextStyle(12.sp, fontFamily = AppFonts.mono),
    )
}

@Composable
private fun SelectionRadio(selected: Boolean, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple circular, and the semantics label gives the
    // bare circle a spoken description.
    Box(
        Modifier
            .size(16.dp)
            .clip(CircleShape)
            .border(1.5.dp, if (selected) ConductorChromeTokens.pass else ConductorChromeTokens.textMuted, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Make active" },
        contentAlignment = Alignment.Center,
    ) {
        // The filled 8dp dot in the pass colour is drawn only for the active app.
        if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(ConductorChromeTokens.pass))
    }
}
