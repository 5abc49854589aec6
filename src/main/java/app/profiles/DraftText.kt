package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DraftText(first: String = "", second: String = "", third: String = "") {
    var first by mutableStateOf(first)
    var second by mutableStateOf(second)
    var third by mutableStateOf(third)
    /**
     * Whitespace-only text counts as content, since only emptiness is checked.
     */
    fun hasContent(): Boolean = first.isNotEmpty() || second.isNotEmpty() || third.isNotEmpty()
}
