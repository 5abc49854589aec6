/*
 * Keeps three text fields as Compose state, so composables that read them recompose when any field
 * changes.
 */
package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DraftText(name: String = "", androidPackageId: String = "", iosAppId: String = "") {
    var name by mutableStateOf(name)
    var androidPackageId by mutableStateOf(androidPackageId)
    var iosAppId by mutableStateOf(iosAppId)
    /**
     * True when any field is non-empty; whitespace alone counts as content.
     */
    fun hasContent(): Boolean = name.isNotEmpty() || androidPackageId.isNotEmpty() || iosAppId.isNotEmpty()
}
