package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable editor state for keys, shared by the key rows.
 */
class KeyEditState {
    var query by mutableStateOf("")
    var missingOnly by mutableStateOf(false)
    var selectedRow by mutableStateOf<Int?>(null)
    /**
     * Non-null while a key is being renamed, and ReferenceRow then shows the inline editor.
     */
    var renameText by mutableStateOf<String?>(null)

    var newKeyDraft by mutableStateOf<TranslationDraft?>(null)
    var prefixDraft by mutableStateOf<String?>(null)
}
