package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.tightTextStyle

/** The style of a row's icon actions is the buttons' variant. */
typealias ActionButtonStyle = ButtonVariant

/** Height of list rows and panel headers. */
val RowHeight = 48.dp

/** The line between the dialog's header, body and footer. */
@Composable
fun HairLine() {
    Divider()
}

/** A cell's one-line key name; a [placeholder] caption is faint and italic. */
@Composable
fun Caption(text: String, placeholder: Boolean = false) {
    Text(
        text,
        color = if (placeholder) ConductorChromeTokens.textFaint else ConductorChromeTokens.text,
        fontStyle = if (placeholder) FontStyle.Italic else null,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = tightTextStyle(12.5.sp, FontWeight.SemiBold, AppFonts.mono),
    )
}

/** A row of slots, centred vertically, that hands its RowScope to [content]. */
@Composable
fun SlotRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** A grid cell's own text field: borderless across the cell; [onFocus] runs when it takes focus. */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    isError: Boolean = false,
    monospace: Boolean = false,
    onFocus: () -> Unit = {},
) {
    val style = tightTextStyle(12.5.sp, fontFamily = if (monospace) AppFonts.mono else null)
        .copy(color = if (isError) ConductorChromeTokens.fail else ConductorChromeTokens.text)
    BasicTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onFocus() },
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(ConductorChromeTokens.text),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) Text(placeholder, color = ConductorChromeTokens.textFaint, maxLines = 1, style = style)
                field()
            }
        },
    )
}
