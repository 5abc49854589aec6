/*
 * Shared Compose building blocks for the profiles screens: buttons, pills, status labels, menus,
 * notes and a copy-to-clipboard field, all styled from ConductorChromeTokens and tightTextStyle.
 * Most composables here only map their parameters to colors, sizes and modifiers. HoverIconButton,
 * MenuItem, OverflowMenu and CopyableValue also remember local hover, expansion or copied state.
 * OverflowMenu composes HoverIconButton and MenuItem: the button opens the dropdown, and each item
 * collapses it before running its action. formatCount is a plain string helper that pluralises by
 * appending "s".
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.AppDropdownMenu
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.SearchInput
import ge.devtool.app.ui.chrome.actionButtonHeight
import ge.devtool.app.ui.chrome.copyToClipboard
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.tightTextStyle
import kotlinx.coroutines.delay

/**
 * Renders a single-line button at actionButtonHeight. When disabled it stays visible at 45%
 * opacity, and because enabled is passed to clickable it ignores clicks.
 */
@Composable
public fun ActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Secondary,
    icon: IconDef? = null,
    enabled: Boolean = true,
) {
    // One foreground color is shared by the icon and the label, so both follow the variant.
    val foreground = when (variant) {
        ButtonVariant.Primary -> Color.White
        ButtonVariant.Secondary -> ConductorChromeTokens.text
        ButtonVariant.Danger -> ConductorChromeTokens.fail
    }
    val shape = ConductorChromeTokens.shape
    // Only Primary gets a filled, clipped background. Secondary and Danger both use pillControl,
    // so they differ only in foreground color.
    val surface = if (variant == ButtonVariant.Primary) {
        Modifier
            .clip(shape)
            .background(ConductorChromeTokens.primary)
    } else {
        Modifier.pillControl()
    }
    // Padding is applied after clickable, so the clickable area covers the horizontal padding as
    // well as the content.
    Row(
        modifier
            .height(actionButtonHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .then(surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the row holds only the label, so the 6dp spacing is not added.
        if (icon != null) {
            Icon(icon, size = 12.dp, tint = foreground)
        }
        Text(
            label,
            color = foreground,
            maxLines = 1,
            style = tightTextStyle(
                13.sp,
                if (variant == ButtonVariant.Primary) FontWeight.SemiBold else FontWeight.Medium,
            ),
        )
    }
}

/**
 * Plain text in the pass foreground color; no background or border is drawn around it.
 */
@Composable
public fun ActiveBadge() {
    Text(
        text = "Active",
        color = ConductorChromeTokens.PillBg.passFg,
        maxLines = 1,
        style = tightTextStyle(12.sp, FontWeight.SemiBold),
    )
}

/**
 * Clip comes before clickable so the press indication stays inside the rounded shape. The padding
 * after clickable enlarges the hit area around the text.
 */
@Composable
public fun ClickableLabel(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = ConductorChromeTokens.PillBg.indigoFg,
        maxLines = 1,
        style = tightTextStyle(12.5.sp, FontWeight.Medium),
        modifier = Modifier
            .clip(ConductorChromeTokens.shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
    )
}

/**
 * size is taken as an Int and turned into dp, so the default gives a 24dp square. Hover state
 * flows from hoverable, which writes to the interaction source, to collectIsHoveredAsState, which
 * reads it.
 */
@Composable
public fun HoverIconButton(icon: IconDef, description: String, onClick: () -> Unit, size: Int = 24) {
    // Remembered so the same source survives recomposition; a fresh one on every pass would drop
    // the hover state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // hoverable sits before clip, so hover is tracked over the whole square. The background and
    // click area after clip are circular.
    Box(
        modifier = Modifier
            .size(size.dp)
            .hoverable(interaction)
            .clip(CircleShape)
            .background(if (hovered) ConductorChromeTokens.bg2 else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            size = 12.dp,
            tint = if (hovered) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
            contentDescription = description,
        )
    }
}

@Composable
public fun OverflowMenu(description: String, actions: List<ToolbarAction>) {
    // Expansion is local to each OverflowMenu call site; nothing outside can open or close it.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        HoverIconButton(ConductorIcons.more, description, onClick = { expanded = true })
        AppDropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Builds one MenuItem per action, in list order; an empty list opens an empty
            // dropdown.
            actions.forEach { action ->
                MenuItem(action) {
                    // The menu is collapsed before the action runs, so any enabled selection
                    // dismisses it.
                    expanded = false
                    action.onClick()
                }
            }
        }
    }
}

/**
 * Disabled actions are dimmed to 45%, get no hover highlight and pass enabled = false to
 * clickable, so they cannot be chosen.
 */
@Composable
public fun MenuItem(action: ToolbarAction, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Destructive actions tint both icon and label with the fail color.
    val foreground = if (action.destructive) ConductorChromeTokens.fail else ConductorChromeTokens.text
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .alpha(if (action.enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(8.dp))
            .hoverable(interaction)
            .background(if (hovered && action.enabled) ConductorChromeTokens.accentBg else Color.Transparent)
            .clickable(enabled = action.enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 12dp box reserves the icon slot even when icon is null, so labels line up
        // whether or not an action has an icon.
        Box(Modifier.size(12.dp)) {
            action.icon?.let { Icon(it, size = 12.dp, tint = foreground) }
        }
        Text(
            action.label,
            color = foreground,
            maxLines = 1,
            style = tightTextStyle(13.sp, FontWeight.Medium),
        )
    }
}

/**
 * Selected pills are filled with the primary color and show white text. Unselected pills use bg2
 * with the PillControls line border.
 */
@Composable
public fun CountPill(label: String, count: Int, selected: Boolean, warning: Boolean, onClick: () -> Unit) {
    val shape = ConductorChromeTokens.shape
    Row(
        Modifier
            .height(28.dp)
            .clip(shape)
            .background(if (selected) ConductorChromeTokens.primary else ConductorChromeTokens.bg2)
            .border(1.dp, if (selected) ConductorChromeTokens.primary else PillControls.line, shape)
            .clickable(onClick = onClick)
            .padding(start = 11.dp, end = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else ConductorChromeTokens.textDim,
            maxLines = 1,
            style = tightTextStyle(12.sp, FontWeight.Medium),
        )
        Text(
            text = count.toString(),
            color = when {
                // Selection wins over warning. Warning only highlights non-zero counts: warning
                // with count 0 stays muted, and warning with count 3 turns the warn color.
                selected -> Color.White.copy(alpha = 0.8f)
                warning && count > 0 -> ConductorChromeTokens.warn
                else -> ConductorChromeTokens.textMuted
            },
            maxLines = 1,
            style = tightTextStyle(11.5.sp, FontWeight.Medium, fontFamily = AppFonts.mono),
        )
    }
}

@Composable
public fun StatusLabel(status: String) {
    // "-" is treated as no status. It is drawn muted without the dot, while any other string gets
    // a 5dp warn-colored dot before it.
    if (status == "-") {
        Text(
            text = status,
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(12.sp),
        )
        // The early return keeps the dot row from being emitted for "-".
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(ConductorChromeTokens.warn))
        Text(
            text = status,
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(12.sp),
        )
    }
}

@Composable
public fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // Passes the arguments straight to SearchInput, with placeholder moved after modifier to match
    // SearchInput's parameter order.
    SearchInput(value, onValueChange, modifier, placeholder)
}

@Composable
public fun DimText(text: String, modifier: Modifier = Modifier) {
    // Always single-line; longer text is cut off without an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = ConductorChromeTokens.textDim,
        maxLines = 1,
        style = tightTextStyle(12.5.sp, FontWeight.SemiBold),
    )
}

/**
 * Defaults to one line with an ellipsis. Callers raise maxLines to let longer messages wrap before
 * truncation.
 */
@Composable
public fun WarningText(text: String, modifier: Modifier = Modifier, maxLines: Int = 1) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(ConductorIcons.warning, size = 12.dp, tint = ConductorChromeTokens.fail)
        Text(
            text = text,
            color = ConductorChromeTokens.fail,
            style = tightTextStyle(12.sp),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
public fun InfoNote(text: String, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The row aligns to the top so multi-line notes keep the icon beside the first line. The
        // 2dp top padding lowers the 13dp icon to sit level with that line's 17sp line height.
        Icon(ConductorIcons.info, null, 13.dp, ConductorChromeTokens.textMuted, Modifier.padding(top = 2.dp))
        Text(
            text = text,
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
public fun StatusStrip(entries: List<ListEntry>, summary: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each entry name is shown in order, and entries marked invalid are drawn in the warn
        // color. There is no overflow handling, so many entries can crowd out the summary.
        entries.forEach { entry ->
            Text(
                entry.name,
                color = if (entry.invalid) ConductorChromeTokens.warn else ConductorChromeTokens.textMuted,
                maxLines = 1,
                style = tightTextStyle(11.sp, fontFamily = AppFonts.mono),
            )
        }
        // Pushes the summary to the end of the row.
        Box(Modifier.weight(1f))
        Text(
            summary,
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(11.sp, fontFamily = AppFonts.mono),
        )
    }
}

/**
 * A 1dp full-width rule whose color defaults to the border token.
 */
@Composable
public fun Divider(color: Color = ConductorChromeTokens.border) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(color),
    )
}

/**
 * Clicking copies label to the clipboard and swaps copyDescription for a green "Copied" hint for
 * about 1.2 seconds.
 */
@Composable
public fun CopyableValue(label: String, copyDescription: String, modifier: Modifier = Modifier) {
    // Keyed on label, so showing a different value resets the confirmation.
    var copied by remember(label) { mutableStateOf(false) }
    // The effect restarts whenever copied changes: a true value waits 1200 ms and then resets it,
    // and the run for false does nothing. A second click while copied is already true does not
    // change the key, so the timer is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1200)
            copied = false
        }
    }
    Row(
        modifier
            .height(32.dp)
            .clip(ConductorChromeTokens.shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
            .clickable {
                copyToClipboard(label)
                copied = true
            }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets a long label shrink and ellipsize so the hint and icon
        // stay visible, without stretching short labels.
        Text(
            label,
            color = ConductorChromeTokens.PillBg.indigoFg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = tightTextStyle(12.sp, FontWeight.Medium, fontFamily = AppFonts.mono),
            modifier = Modifier.weight(1f, fill = false),
        )
        Text(
            if (copied) "Copied" else copyDescription,
            color = if (copied) ConductorChromeTokens.pass else ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = tightTextStyle(11.sp),
        )
        // The icon's content description includes the label text itself, e.g. "Copy abc123".
        Icon(ConductorIcons.copy, contentDescription = "Copy $label", size = 11.dp, tint = ConductorChromeTokens.textDim)
    }
}

/**
 * Only a count of exactly 1 stays singular: 1 with "file" gives "1 file", while 0 gives "0 files"
 * and -1 gives "-1 files". The "s" is appended as is, so irregular plurals are not formed.
 */
public fun formatCount(count: Int, singular: String): String =
    "$count $singular${if (count == 1) "" else "s"}"
