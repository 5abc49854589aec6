package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Tags the element with [id], the name tests find it by. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** [uiId] in call form: tags [modifier] with [id]. */
@JvmName("uiIdOf")
fun uiId(modifier: Modifier, id: String): Modifier = modifier.uiId(id)

/** [modifier] that calls [onDismiss] on a tap that no element inside took. */
fun tapToDismiss(modifier: Modifier, onDismiss: () -> Unit): Modifier =
    modifier.pointerInput(onDismiss) { detectTapGestures { onDismiss() } }

/** Takes every tap that reaches it, so the taps inside never reach a [tapToDismiss] behind. */
fun Modifier.swallowTaps(): Modifier = pointerInput(Unit) { detectTapGestures(onTap = {}) }

/** The rounded fill and outline of pill-shaped controls. */
fun Modifier.pillControl(): Modifier =
    clip(ConductorChromeTokens.shape)
        .background(ConductorChromeTokens.bg2)
        .border(1.dp, PillControls.line, ConductorChromeTokens.shape)

/** Puts [text] on the system clipboard. */
fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
