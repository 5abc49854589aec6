package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DraftStore {
    var text by mutableStateOf("")
    var label by mutableStateOf<String?>(null)
    var isActive by mutableStateOf(false)
    var draft by mutableStateOf(DraftText())
        private set

    /** AppsScreen's names: the search text, the id being edited, and whether a new app is being created. */
    var searchQuery by this::text
    var editingId by this::label
    var creatingNew by this::isActive

    fun reset() {
        // The draft is kept unless active, while resetWithLabel always clears it.
        if (isActive) draft = DraftText()
        label = null
        isActive = false
    }

    fun resetWithLabel(nextLabel: String) {
        draft = DraftText()
        isActive = false
        label = nextLabel
    }
}
