package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content of a Request key: the request, its value and retry settings, the checker's
 * message, then Send with a chosen profile and the response to take a field from.
 */
@Composable
fun RequestEditor(
    state: KeyEditorState,
    panel: PanelState,
    profiles: List<Profile>,
    preferredProfile: Profile?,
    viewModel: ParamProfileViewModel,
    host: ContentHost,
) {
    // One send state per key; it starts with the preferred profile, or the first one.
    val sendState = remember(state) { SendState((preferredProfile ?: profiles.firstOrNull())?.id) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        entryEditor(state)
        entrySettings(state)
        state.overrideText?.let { WarningText(it, maxLines = 3) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SendRow(state, sendState, profiles, viewModel)
        }
        ExtractionPanel(state, sendState)
        ExtractedValueRow(state, sendState)
    }
}
