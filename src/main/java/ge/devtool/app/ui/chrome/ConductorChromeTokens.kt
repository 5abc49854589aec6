package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** The look of the app: a dark theme's colours and the controls' shape. */
object ConductorChromeTokens {
    val text = Color(0xFFE8EAF0)
    val textDim = Color(0xFFB4B9C5)
    val textMuted = Color(0xFF868C99)
    val textFaint = Color(0xFF5D626D)
    val border = Color(0xFF2A2E37)
    val borderStrong = Color(0xFF3A3F4B)
    val bg0 = Color(0xFF0F1014)
    val bg1 = Color(0xFF16181D)
    val bg2 = Color(0xFF1D2027)
    val bg3 = Color(0xFF272B34)
    val accentBg = Color(0xFF23253C)
    val accentBorder = Color(0xFF3C3F70)
    val indigo = Color(0xFF8E90F7)
    val indigoDim = Color(0xFF4A4C9A)
    val primary = Color(0xFF5B5BD6)
    val pass = Color(0xFF3FB950)
    val warn = Color(0xFFD6A23A)
    val fail = Color(0xFFF0524D)
    val redBg = Color(0xFF2D1719)
    val redBorder = Color(0xFF5C2428)
    val shape = RoundedCornerShape(8.dp)

    /** Text colours on the pills' tinted backgrounds. */
    object PillBg {
        val passFg = Color(0xFF5AD36A)
        val indigoFg = Color(0xFFA9AAFF)
    }

    /** The opaque theme: the dialog takes [bg1], not the glass fills. */
    fun isGlass(): Boolean = false
}

/** The outline of pill-shaped controls. */
object PillControls {
    val line = Color(0xFF333844)
}

/** Corners of inset cards and dialogs (read as [cornerRadius] and [radius]) and the gap between panels. */
object InsetCards {
    val cornerRadius = 12.dp
    fun cornerRadius() = cornerRadius
    val radius = cornerRadius
    val gap = 8.dp
}

/** Height of action buttons and of the controls that line up with them. */
val actionButtonHeight = 32.dp

/** A text style whose line box hugs the text, so rows keep their set heights. */
fun tightTextStyle(
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Normal,
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = fontSize * 1.25f,
    letterSpacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    lineHeight = lineHeight,
    letterSpacing = letterSpacing,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
