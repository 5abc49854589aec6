/*
 * Draws modal dialogs on a dimmed full-screen layer. DismissableOverlay supplies that layer, and
 * MessageDialog and ActionDialog each put a card inside it. Both cards use insetCardModifier for
 * their frame and end with a divider and a right-aligned Cancel/confirm button row. ActionDialog
 * passes through ActionDialogOverlay to ActionDialogContent. No dialog here hides itself: each one
 * only calls onDismiss, so the caller must stop composing it.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.LabelButton
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.tapToDismiss

/**
 * Shows content centred over a box that fills the screen with black at 0.45 alpha; tapToDismiss
 * wraps that box's modifier so that it reports taps to onDismiss.
 */
@Composable
fun DismissableOverlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = tapToDismiss(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f)),
            onDismiss = onDismiss,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The content sits in its own box carrying swallowTaps, giving taps inside the card a
        // separate handler from the outer layer's tapToDismiss.
        Box(modifier = Modifier.swallowTaps()) { content() }
    }
}

/**
 * Shows a fixed 400dp-wide card with a title, caller content spaced 8dp apart, and a
 * Cancel/confirm row; passing a null onConfirm leaves the confirm button shown but disabled.
 */
@Composable
fun MessageDialog(
    title: String,
    confirmLabel: String,
    onConfirm: (() -> Unit)?,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    DismissableOverlay(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.width(400.dp).insetCardModifier(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is limited to one line, so a long title is cut off rather than wrapped.
            Text(
                text = title,
                color = ConductorChromeTokens.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 12.dp),
            )
            Column(
                modifier = Modifier.padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
            Divider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel calls onDismiss, the same callback as a tap on the dimmed layer outside
                // the card.
                ActionButton(
                    label = "Cancel",
                    onClick = onDismiss,
                )
                // The click handler uses a safe call, so a null onConfirm does nothing even if a
                // click reaches the button; confirming does not call onDismiss.
                ActionButton(
                    label = confirmLabel,
                    onClick = { onConfirm?.invoke() },
                    variant = ButtonVariant.Primary,
                    enabled = onConfirm != null,
                )
            }
        }
    }
}

/**
 * Builds the 420dp card for an ActionSpec: a trash icon in a red tile, then the title, subtitle
 * and optional detail, then Cancel and the spec's action button.
 */
@Composable
private fun ActionDialogContent(
    spec: ActionSpec,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.width(420.dp).insetCardModifier(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(ConductorChromeTokens.redBg)
                    .border(1.dp, ConductorChromeTokens.redBorder, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ConductorIcons.trash, size = 13.dp, tint = ConductorChromeTokens.fail)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    spec.title,
                    color = ConductorChromeTokens.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    spec.subtitle,
                    color = ConductorChromeTokens.textDim,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // The detail line appears only when spec.detail is non-null, and it is drawn in
                // the warn colour.
                spec.detail?.let { detail ->
                    Text(
                        detail,
                        color = ConductorChromeTokens.warn,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionButton(
                label = "Cancel",
                onClick = onDismiss,
            )
            // The action first calls onDismiss and then spec.onClick. This closes the dialog
            // before the action runs, so the action may open another dialog or change state
            // without this one staying on screen.
            LabelButton(spec.label) {
                onDismiss()
                spec.onClick()
            }
        }
    }
}

/**
 * The clip comes before the background so the fill takes the rounded corners. The border then
 * draws a 1dp outline on the same InsetCards.cornerRadius shape.
 */
@Composable
fun Modifier.insetCardModifier(): Modifier =
    this
        .clip(RoundedCornerShape(InsetCards.cornerRadius))
        .background(ConductorChromeTokens.bg1)
        .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(InsetCards.cornerRadius))

/**
 * Places ActionDialogContent inside DismissableOverlay, so a tap outside the card and the Cancel
 * button both call the same onDismiss.
 */
@Composable
private fun ActionDialogOverlay(spec: ActionSpec, onDismiss: () -> Unit) {
    DismissableOverlay(onDismiss = onDismiss) {
        ActionDialogContent(spec, onDismiss)
    }
}

/**
 * Public entry point for the confirmation dialog; it passes spec and onDismiss on unchanged.
 */
@Composable
fun ActionDialog(spec: ActionSpec, onDismiss: () -> Unit) {
    ActionDialogOverlay(spec, onDismiss)
}
