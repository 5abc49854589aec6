package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The app's own fonts, loaded from the resources. */
object AppFonts {
    /** DejaVu Sans Mono, for keys, references and code. */
    val mono = FontFamily(Font(resource = "fonts/mono.ttf", weight = FontWeight.Normal))
}
