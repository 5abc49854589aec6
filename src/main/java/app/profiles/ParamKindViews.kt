package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.tightTextStyle

/** Padlock outline shown for Secret params. */
private val secretIcon: IconDef = IconDef(
    true,
    paths = listOf(
        "M4 7.5 H12 a1 1 0 0 1 1 1 V13 a1 1 0 0 1 -1 1 H4 a1 1 0 0 1 -1 -1 V8.5 a1 1 0 0 1 1 -1 Z",
        "M5.5 7.5 V5.25 a2.5 2.5 0 0 1 5 0 V7.5",
    ),
)

/** The cell's leading kind icon; null means no icon for this param kind. */
fun iconFor(s: ParamKind): IconDef? = when (s) {
    // Value gets no icon, but kindIcon still reserves the icon's space.
    ParamKind.PROFILE -> null
    ParamKind.LOCAL -> secretIcon
    ParamKind.REQUEST -> ConductorIcons.bolt
}

/** Readable label for each param kind: Value, Secret, or Request. */
fun kindLabel(status: ParamKind): String = when (status) {
    ParamKind.PROFILE -> "Value"
    ParamKind.LOCAL -> "Secret"
    ParamKind.REQUEST -> "Request"
}

@Composable
fun kindIcon(status: ParamKind) {
    // The 12 dp box is kept even when no icon is drawn, so Value rows line up with Secret and
    // Request rows.
    Box(Modifier.size(12.dp), contentAlignment = Alignment.Center) {
        iconFor(status)?.let {
            // The kind label also serves as the icon's accessibility description.
            Icon(it, size = 12.dp, tint = ConductorChromeTokens.textDim, contentDescription = kindLabel(status))
        }
    }
}

@Composable
fun valueRow(value: String, status: ParamKind, valueError: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        kindIcon(status)
        // Weight without fill lets a long value shrink and end in an ellipsis, leaving room for
        // the error pill, while a short value keeps its own width.
        Text(
            value,
            style = tightTextStyle(fontSize = 12.5.sp, fontFamily = AppFonts.mono),
            color = ConductorChromeTokens.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (valueError) Pill("Error", PillTone.Fail)
    }
}

@Composable
fun kindContent(status: ParamKind, hasValue: Boolean) {
    // A Request param takes no value and shows only the indigo pill; other kinds show a masked
    // marker when a value is set, else a muted placeholder.
    if (status == ParamKind.REQUEST) {
        Pill("Request", PillTone.Indigo)
    } else if (hasValue) {
        // The marker is a fixed string, so neither the value nor its length is shown.
        Text(
            "••••••",
            style = tightTextStyle(fontSize = 12.sp, letterSpacing = 2.sp),
            color = ConductorChromeTokens.textDim,
            maxLines = 1,
        )
    } else {
        StatusLabel("Not set here")
    }
}

/** Value, Secret, and Request as one segmented row with readable labels, the current kind
 * selected. */
@Composable
fun kindSelector(status: ParamKind, onSelect: (ParamKind) -> Unit) {
    // Segment order follows the declaration order of the ParamKind entries.
    segmentedControl(ParamKind.entries, status, ::kindLabel, onSelect)
}

@Composable
fun <T : Any> segmentedControl(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Reselecting the current option is not reported.
    SegmentedControl(options, selected, { option -> if (option != selected) onSelect(option) }) { option ->
        Text(
            label(option),
            color = LocalContentColor.current,
            style = tightTextStyle(fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
        )
    }
}

/** The key's kind as a small pill beside its name. */
@Composable
fun kindBadge(status: ParamKind) {
    Pill(kindLabel(status), if (status == ParamKind.REQUEST) PillTone.Indigo else PillTone.Neutral)
}
