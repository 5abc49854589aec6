/*
 * Builds the app's text fields on top of BasicTextField. TextInput, TextArea and SearchInput each
 * track their own focus state and pass it to FieldFrame, which draws the outlined row around the
 * editable area and picks the edge colour. TextInput sends key presses through runKey before the
 * field sees them, and it can pass edits through a transformation before the caller gets them.
 * SearchInput is a TextInput whose clear action depends on whether the value is empty. All the
 * fields are controlled: they show the value the caller passes back, not the text that was typed.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts

/**
 * The app's text field. Enter calls [onSubmit] and Escape [onEscape] (each only when given);
 * [onClear] adds a clear button; [label] and [leading] are shown before the text; a [sensitive]
 * value is masked until its Show toggle, which reports through [onRevealToggle];
 * [inputTransformation] rewrites each edit before [onValueChange] gets it.
 */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    mono: Boolean = false,
    isError: Boolean = false,
    onSubmit: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    autoFocus: Boolean = false,
    leading: String? = null,
    label: String? = null,
    sensitive: Boolean = false,
    onRevealToggle: ((Boolean) -> Unit)? = null,
    inputTransformation: ((String) -> String)? = null,
) {
    // Set by onFocusChanged and read by FieldFrame to choose the indigo edge.
    var focused by remember { mutableStateOf(false) }
    // Starts masked each time the field enters composition, and only the Show/Hide text changes
    // it.
    var revealed by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The keyed effect runs once per entry into composition, after the focusRequester modifier is
    // attached, so focus is not requested again on each recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    val style = fieldStyle(mono)
    // An edit reaches onValueChange only after inputTransformation has run. For example,
    // digitsOnly turns "a1b2" into "12", and since the field shows the caller's value, the letters
    // never appear.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(inputTransformation?.invoke(it) ?: it) },
        modifier = modifier.focusRequester(focus).onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { it.runKey(onSubmit, onEscape) },
        singleLine = singleLine,
        textStyle = style,
        cursorBrush = SolidColor(ConductorChromeTokens.text),
        visualTransformation = if (sensitive && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { field ->
            FieldFrame(isError, focused, Modifier.heightIn(min = actionButtonHeight), Alignment.CenterVertically) {
                label?.let { Text(it, color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(11.5.sp, FontWeight.Medium)) }
                leading?.let { Text(it, color = ConductorChromeTokens.textDim, maxLines = 1, style = style) }
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // Drawn in the same CenterStart box as the field, so the placeholder sits
                    // under the cursor while the value is empty.
                    if (value.isEmpty()) Text(placeholder, color = ConductorChromeTokens.textFaint, maxLines = 1, style = style)
                    field()
                }
                // The button only calls onClear; the value changes only if the caller changes it.
                if (onClear != null) Icon(ConductorIcons.close, "Clear", 9.dp, ConductorChromeTokens.textMuted, Modifier.clickable(onClick = onClear))
                // revealed is flipped before it is reported, so the first click passes true.
                if (sensitive) Text(
                    if (revealed) "Hide" else "Show",
                    Modifier.clickable { revealed = !revealed; onRevealToggle?.invoke(revealed) },
                    color = ConductorChromeTokens.textDim,
                    style = tightTextStyle(11.5.sp, FontWeight.Medium),
                )
            }
        },
    )
}

/** A multi-line field of a fixed [height]; [visualTransformation] styles the text, e.g. a syntax colouring. */
@Composable
fun TextArea(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    mono: Boolean = false,
    height: Dp = 96.dp,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    contentDescription: String? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val style = fieldStyle(mono)
    // Has no key handling and no input transformation. The fixed height is filled by FieldFrame,
    // and content is aligned to the top.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(height).onFocusChanged { focused = it.isFocused }
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        textStyle = style,
        cursorBrush = SolidColor(ConductorChromeTokens.text),
        visualTransformation = visualTransformation,
        decorationBox = { field ->
            FieldFrame(false, focused, Modifier.fillMaxSize(), Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, color = ConductorChromeTokens.textFaint, style = style)
                    field()
                }
            }
        },
    )
}

/** A search field: a clear button and Escape empty it. */
@Composable
fun SearchInput(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "Search") {
    // On an empty value, clear is null, so no clear button is shown and Escape falls through to
    // the field. Otherwise both the button and Escape send "".
    val clear = if (value.isEmpty()) null else { { onValueChange("") } }
    TextInput(value, onValueChange, modifier, placeholder, onEscape = clear, onClear = clear)
}

/** A short note set beside a field's label. */
@Composable
fun TextInputNote(note: String) {
    // A smaller 10.5sp size than the field labels' 11.5sp.
    Text(note, color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(10.5.sp, FontWeight.Medium))
}

/** The input transformation of number fields: keeps the digits of each edit. */
fun digitsOnly(): (String) -> String = { text -> text.filter(Char::isDigit) }

/**
 * Colour is added through copy because tightTextStyle takes no colour parameter.
 */
private fun fieldStyle(mono: Boolean): TextStyle =
    tightTextStyle(12.5.sp, fontFamily = if (mono) AppFonts.mono else null).copy(color = ConductorChromeTokens.text)

private fun KeyEvent.runKey(onSubmit: (() -> Unit)?, onEscape: (() -> Unit)?): Boolean {
    // Only key-down is handled, so the release of Enter or Escape never fires a callback twice.
    if (type != KeyEventType.KeyDown) return false
    // A key without a callback, or with a null one, returns false and leaves the event to the
    // field. True is returned only after an action has run.
    val action = when (key) {
        Key.Enter, Key.NumPadEnter -> onSubmit
        Key.Escape -> onEscape
        else -> null
    } ?: return false
    action()
    return true
}

/** The field's frame: outlined in the fail colour on error and in indigo while focused. */
@Composable
private fun FieldFrame(isError: Boolean, focused: Boolean, modifier: Modifier, align: Alignment.Vertical, content: @Composable RowScope.() -> Unit) {
    val shape = ConductorChromeTokens.shape
    // Error wins over focus, so a focused invalid field stays outlined in the fail colour.
    val edge = when {
        isError -> ConductorChromeTokens.fail
        focused -> ConductorChromeTokens.indigo
        else -> ConductorChromeTokens.borderStrong
    }
    Row(
        modifier.clip(shape).background(ConductorChromeTokens.bg0).border(1.dp, edge, shape).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = align,
        content = content,
    )
}
