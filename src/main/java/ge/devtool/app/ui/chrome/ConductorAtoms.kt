/*
 * Builds the app's small Compose controls from ConductorChromeTokens colours and shapes and from
 * tightTextStyle text. Selection, checked and open state come in as parameters, and clicks,
 * toggles and drags go back out through callbacks, so the caller owns every shown value. The only
 * state kept inside is remembered: ActionIconButton's hover and GapResizeHandle's drag state.
 * GapResizeHandle converts drag pixels to Dp with the current density before reporting them.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profiles.ButtonVariant
import ge.devtool.app.ui.AppFonts
import java.awt.Cursor

/** Colours of a [Pill]. */
enum class PillTone { Pass, Fail, Warn, Indigo, Neutral }

/** A small rounded status label tinted by [tone]. */
@Composable
fun Pill(label: String, tone: PillTone, modifier: Modifier = Modifier) {
    // The tone picks a single foreground colour; the background below is derived from it, so text
    // and tint always match.
    val fg = when (tone) {
        PillTone.Pass -> ConductorChromeTokens.PillBg.passFg
        PillTone.Fail -> ConductorChromeTokens.fail
        PillTone.Warn -> ConductorChromeTokens.warn
        PillTone.Indigo -> ConductorChromeTokens.PillBg.indigoFg
        PillTone.Neutral -> ConductorChromeTokens.textDim
    }
    // The background is the same colour at 14% alpha, a faint tint of the text colour; CircleShape
    // on a 20dp height gives fully rounded ends.
    Box(
        modifier.height(20.dp).clip(CircleShape).background(fg.copy(alpha = 0.14f)).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the label on one line so the pill keeps its fixed height.
        Text(label, color = fg, maxLines = 1, style = tightTextStyle(11.sp, FontWeight.Medium))
    }
}

/** A language or similar code in a small mono badge. */
@Composable
fun CodeBadge(code: String) {
    Text(
        code,
        Modifier.clip(RoundedCornerShape(4.dp)).background(ConductorChromeTokens.bg3).padding(horizontal = 5.dp, vertical = 2.dp),
        color = ConductorChromeTokens.textDim,
        maxLines = 1,
        style = tightTextStyle(10.5.sp, FontWeight.Bold, AppFonts.mono),
    )
}

/** One segment per option; a click on one calls [onSelect], and [content] draws each in LocalContentColor. */
@Composable
fun <T> SegmentedControl(options: List<T>, selected: T, onSelect: (T) -> Unit, content: @Composable (T) -> Unit) {
    val shape = ConductorChromeTokens.shape
    // The outer row draws the track: a bg0 fill, a border and 2dp padding, so the selected
    // segment's fill sits inset from the outline.
    Row(
        Modifier.height(28.dp).clip(shape).background(ConductorChromeTokens.bg0)
            .border(1.dp, ConductorChromeTokens.border, shape).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Selection is decided by equality: if selected equals no option, no segment is shown as
        // selected; if two options are equal, both are.
        options.forEach { option ->
            val on = option == selected
            // selectable with Role.Tab exposes the selected state to accessibility; a click on the
            // already selected segment still calls onSelect.
            Box(
                Modifier.fillMaxHeight().clip(RoundedCornerShape(6.dp))
                    .background(if (on) ConductorChromeTokens.bg3 else Color.Transparent)
                    .selectable(on, role = Role.Tab) { onSelect(option) }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                val color = if (on) ConductorChromeTokens.text else ConductorChromeTokens.textDim
                // Content that reads LocalContentColor, such as Text, takes the on or off colour
                // without being passed it.
                CompositionLocalProvider(LocalContentColor provides color) { content(option) }
            }
        }
    }
}

/** A switch; a click reports the flipped state through [onCheckedChange]. */
@Composable
fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable calls onCheckedChange with the flipped value; the switch only moves once the
    // caller passes the new checked value back.
    Box(
        Modifier.size(30.dp, 18.dp).clip(CircleShape)
            .background(if (checked) ConductorChromeTokens.primary else ConductorChromeTokens.bg3)
            .toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
    ) {
        // The 14dp thumb on a 30 by 18 track sits 2dp from the top; at x 14dp when checked it
        // leaves 30 - 14 - 14 = 2dp on the right, matching the 2dp left margin when off.
        Box(Modifier.offset(x = if (checked) 14.dp else 2.dp, y = 2.dp).size(14.dp).clip(CircleShape).background(Color.White))
    }
}

/** The filled button in the fail colour that runs the action a confirmation asks about. */
@Composable
fun LabelButton(label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press indication follows the rounded shape.
    Box(
        Modifier.height(actionButtonHeight).clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.fail)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, maxLines = 1, style = tightTextStyle(13.sp, FontWeight.SemiBold))
    }
}

/** A small icon button of a row's actions; the Danger style draws the icon in the fail colour. */
@Composable
fun ActionIconButton(icon: IconDef, description: String, style: ButtonVariant = ButtonVariant.Secondary, onClick: () -> Unit) {
    // Remembered so the source survives recomposition; hoverable feeds it and
    // collectIsHoveredAsState reads the hover flag back.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Danger is checked first, so a danger icon keeps the fail colour even while hovered; for it
    // only the background reacts to hover.
    val tint = when {
        style == ButtonVariant.Danger -> ConductorChromeTokens.fail
        hovered -> ConductorChromeTokens.text
        else -> ConductorChromeTokens.textDim
    }
    // Clipping first makes the hover background follow the chrome shape of the 26dp box.
    Box(
        Modifier.size(26.dp).clip(ConductorChromeTokens.shape).hoverable(interaction)
            .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, 12.dp, tint)
    }
}

/** A dropdown menu in the app's colours, shown while [open]. */
@Composable
fun AppDropdownMenu(open: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The minimum width of 180dp keeps menus with short items at a usable width; content goes
    // straight into DropdownMenu's column.
    DropdownMenu(
        open,
        onDismissRequest,
        Modifier.widthIn(min = 180.dp).padding(horizontal = 4.dp),
        shape = RoundedCornerShape(10.dp),
        containerColor = ConductorChromeTokens.bg1,
        border = BorderStroke(1.dp, ConductorChromeTokens.borderStrong),
        content = content,
    )
}

/** Shows [text] in a tooltip while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    // The tooltip appears once the pointer has rested 400 ms; its width is capped at 260dp, so
    // longer text wraps.
    TooltipArea(
        tooltip = {
            Text(
                text,
                Modifier.widthIn(max = 260.dp).clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg3)
                    .border(1.dp, ConductorChromeTokens.borderStrong, ConductorChromeTokens.shape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = ConductorChromeTokens.text,
                style = tightTextStyle(12.sp),
            )
        },
        delayMillis = 400,
    ) { content() }
}

/** A strip across the gap between two panels; dragging it reports each move along [orientation]. */
@Composable
fun GapResizeHandle(orientation: Orientation, onDrag: (Dp) -> Unit, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Each drag delta arrives in pixels and is reported in Dp, e.g. 3px at density 1.5 reports
    // 1.5dp; the callback gets each move, not a running total.
    val state = rememberDraggableState { px -> onDrag(with(density) { px.toDp() }) }
    val horizontal = orientation == Orientation.Horizontal
    // The strip is InsetCards.gap thick along the drag axis and fills the other axis; horizontal
    // handles show the east-west resize cursor, vertical ones the north-south cursor.
    Box(
        modifier
            .then(if (horizontal) Modifier.width(InsetCards.gap).fillMaxHeight() else Modifier.height(InsetCards.gap).fillMaxWidth())
            .pointerHoverIcon(PointerIcon(Cursor(if (horizontal) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR)))
            .draggable(state, orientation),
    )
}
