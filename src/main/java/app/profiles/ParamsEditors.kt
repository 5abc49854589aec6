/*
 * Composables for building a parameter form. Each editor receives the current value from its
 * caller and reports a complete replacement through `onChange` or `onSelect`, so the caller owns
 * the data and must pass the new value back before anything changes on screen. Key/value list
 * edits are built inside `RequestHelper.run`, which makes `RequestHelper` the receiver so its
 * extension helpers resolve on `items`. The only state held locally is whether the selector's menu
 * is open.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.AppDropdownMenu
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.TextArea
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * Small parameter-form building blocks: a two-column label/content row, muted helper text, key/value row editors,
 * a JSON body editor and a custom selector.
 */
@Composable
internal fun LabeledSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The label sits in a fixed 64dp column, and the content column's `weight(1f)` gives it all
    // the remaining row width.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DimText(title, modifier = Modifier.width(64.dp).padding(top = 10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** Small muted helper text. */
@Composable
internal fun MutedText(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = ConductorChromeTokens.textMuted,
        style = tightTextStyle(11.5.sp),
    )
}

/** Editable key/value rows with add and remove buttons. */
@Composable
internal fun KeyValueEditor(items: List<KeyValue>, namePlaceholder: String, addLabel: String, onChange: (List<KeyValue>) -> Unit) {
    // Each row's callbacks capture its index `i` and pass a list derived from `items` to
    // `onChange`. Typing therefore shows up only after the caller supplies the updated list. For
    // example, typing in row 2's key field passes `items.setNameAt(2, text)`.
    items.forEachIndexed { i, item ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weighted children split the width left over after the unweighted remove button: 40%
            // goes to the key field and 60% to the value field.
            TextInput(item.key, { onChange(RequestHelper.run { items.setNameAt(i, it) }) }, modifier = Modifier.weight(0.4f), placeholder = namePlaceholder, mono = true)
            TextInput(item.value, { onChange(RequestHelper.run { items.setValueAt(i, it) }) }, modifier = Modifier.weight(0.6f), placeholder = "Value or @key", mono = true)
            // Removal is by position, so the rows after `i` shift up one index on the next
            // composition.
            HoverIconButton(icon = ConductorIcons.close, description = "Remove row", onClick = { onChange(RequestHelper.run { items.removeAt(i) }) })
        }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The add button stays below the rows and is shown even when `items` is empty, so an empty
        // list still offers a way to add the first row.
        ActionButton(addLabel, onClick = { onChange(RequestHelper.run { items.appendEmpty() }) }, icon = ConductorIcons.plus)
    }
}

/** JSON body editor for the Body tab. */
@Composable
internal fun JsonBodyEditor(value: String, onChange: (String) -> Unit) {
    // `remember` is keyed on the theme, so the highlighting transformation is built again only
    // when the syntax theme changes, not on every keystroke.
    val syntaxTheme = SyntaxHighlighter.rememberSyntaxTheme()
    val highlighting = remember(syntaxTheme) { SyntaxHighlighter.outputTransformation(syntaxTheme) }
    Box(modifier = Modifier.uiId("profiles.params.request.json").fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        TextArea(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "{\n  \"email\": \"@email\",\n  \"remember\": true\n}",
            mono = true,
            height = 120.dp,
            visualTransformation = highlighting,
            contentDescription = "JSON body",
        )
    }
}

/**
 * Custom selector: a 32dp field showing the current [value] with a caret that opens
 * an [AppDropdownMenu] of [items].
 */
@Composable
internal fun <T> SelectorField(value: String, items: List<T>, labelOf: (T) -> String, onSelect: (T) -> Unit, contentDescription: String) {
    // Unkeyed `remember` keeps the open flag only while this selector stays in composition. It
    // starts closed and is cleared by dismissal or by picking an item.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        val shape = RoundedCornerShape(6.dp)
        // The field is capped at 180dp wide. Tapping anywhere on it opens the menu.
        Row(
            modifier = Modifier
                .height(32.dp)
                .widthIn(max = 180.dp)
                .clip(shape)
                .background(ConductorChromeTokens.bg0)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                .clickable { open = true }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // `weight(1f, fill = false)` lets a long label shrink and end in an ellipsis so the
            // caret stays visible, while a short label keeps only its natural width.
            Text(
                value,
                modifier = Modifier.weight(1f, fill = false),
                color = ConductorChromeTokens.text,
                style = tightTextStyle(12.sp, FontWeight.SemiBold, fontFamily = AppFonts.mono),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caret carries the accessibility description for the whole control.
            Icon(ConductorIcons.caret, size = 10.dp, tint = ConductorChromeTokens.textDim, contentDescription = contentDescription)
        }
        // The menu is anchored inside the same `Box` as the field, and a dismiss request only
        // closes it without selecting anything.
        AppDropdownMenu(open = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                MenuItem(ToolbarAction(labelOf(item), null, onClick = { onSelect(item) })) {
                    // The menu is closed first, then the chosen item is reported to the caller.
                    open = false
                    onSelect(item)
                }
            }
        }
    }
}
