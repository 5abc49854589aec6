package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable editor state for keys, shared by the key rows.
 */
class KeyEditState {
    var text by mutableStateOf("")
    var active by mutableStateOf(false)
    var langIndex by mutableStateOf<Int?>(null)
    /**
     * Non-null while a key is being renamed, and ReferenceRow then shows the inline editor.
     */
    var editing by mutableStateOf<String?>(null)

    var entries by mutableStateOf<TranslationDraft?>(null)
    var message by mutableStateOf<String?>(null)
}
