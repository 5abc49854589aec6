package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Params tab's state that outlives tab switches: [title] is the search text, [expanded] the
 * Missing filter, [subtitle] the selected key, [filter] the typed name while the selected key is
 * being renamed, [selected] the new-key draft and [entries] the request editors by key.
 */
class PanelState {
    var title by mutableStateOf("")
    var expanded by mutableStateOf(false)
    var subtitle by mutableStateOf<String?>(null)
    var filter by mutableStateOf<String?>(null)
    internal var selected by mutableStateOf<ParamDraft?>(null)
    val entries = HashMap<String, KeyEditorState>()

    /** The rename draft, as the key's editor row reads it. */
    val hint: String? get() = filter

    fun setHint(name: String?) {
        filter = name
    }

    /** Selects [key]; a key switched to Request stays selected so its editor shows. */
    fun setError(key: String) = setSubtitle(key)
}

/** Selects [key] (an extension, so it does not clash with the setter of [PanelState.subtitle]). */
fun PanelState.setSubtitle(key: String?) {
    subtitle = key
}
