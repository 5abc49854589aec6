/*
 * Colours JSON text for display by scanning it with one regex and putting a colour span over each
 * token it finds. The whole text is appended first, so the spans only add style and never change
 * characters. That is why outputTransformation can pair the result with an identity offset
 * mapping. SyntaxTheme carries the five colours, and rememberSyntaxTheme builds one fixed theme.
 */
package app.profiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** The colours of JSON tokens. */
@Immutable
data class SyntaxTheme(val key: Color, val string: Color, val number: Color, val literal: Color, val reference: Color)

/** A plain colouring of JSON text: keys, strings, numbers, true / false / null and `@key` references. */
object SyntaxHighlighter {
    /**
     * At each position it tries three forms: a quoted string with backslash escapes, whose
     * optional trailing colon (group 1) marks a key; a number with optional fraction and exponent;
     * or a whole-word literal. Strings are consumed whole, so digits inside them never match as
     * numbers.
     */
    private val token = Regex("\"(?:[^\"\\\\]|\\\\.)*\"(\\s*:)?|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|\\b(?:true|false|null)\\b")

    @Composable
    fun rememberSyntaxTheme(): SyntaxTheme = remember {
        // With no keys, remember keeps the same theme instance for as long as the caller stays in
        // composition.
        SyntaxTheme(Color(0xFF7AA2F7), Color(0xFF9ECE6A), Color(0xFFFF9E64), Color(0xFFBB9AF7), Color(0xFFE0AF68))
    }

    fun highlightSyntax(text: String, theme: SyntaxTheme): AnnotatedString = buildAnnotatedString {
        append(text)
        token.findAll(text).forEach { match ->
            val color = when {
                match.groups[1] != null -> theme.key
                // Unquoted tokens start with a letter only for true/false/null, and with a digit
                // or minus sign for numbers, e.g. "-3" gets the number colour.
                !match.value.startsWith("\"") -> if (match.value[0].isLetter()) theme.literal else theme.number
                // Keys are tested first, so only string values that contain a reference match take
                // the reference colour, over the whole string.
                PlaceholderSyntax.keyReference.containsMatchIn(match.value) -> theme.reference
                else -> theme.string
            }
            // range.last is inclusive while addStyle's end is exclusive, e.g. a match over 4..9
            // styles 4 until 10; for keys this includes the colon.
            addStyle(SpanStyle(color = color), match.range.first, match.range.last + 1)
        }
    }

    /** Shows a text field's text coloured by [theme]; the text itself is unchanged. */
    fun outputTransformation(theme: SyntaxTheme): VisualTransformation = VisualTransformation { text ->
        TransformedText(highlightSyntax(text.text, theme), OffsetMapping.Identity)
    }
}
