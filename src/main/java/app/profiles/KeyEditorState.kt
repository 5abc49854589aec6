package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class KeyEditorState(
    val name: String,
    definition: KeyDefinition,
    private val formatter: (KeyDefinition) -> String?,
) {
    var definition by mutableStateOf(definition)
        private set

    var overrideText by mutableStateOf<String?>(null)
        private set

    fun updateDefinition(transform: (KeyDefinition) -> KeyDefinition) {
        val next = transform(definition)
        // An unchanged definition returns early, so overrideText is not regenerated.
        if (next == definition) return
        definition = next
        // Once set, overrideText makes resolveText non-null, and applyDefinition then ignores
        // incoming definitions.
        overrideText = formatter(next)
    }

    private var fallbackText by mutableStateOf<String?>(null)

    fun editJsonBody(body: String) {
        // Text that is not JSON goes to fallbackText and leaves the body unchanged. JSON clears it
        // and becomes the body.
        if (JsonBodyValidator.validate(body) != null) {
            fallbackText = body
            return
        }
        fallbackText = null
        updateDefinition { it.copy(rawBody = body) }
    }

    // Switching to a template kind seeds an empty body with the default content.
    fun updateKind(kind: BodyKind) = updateDefinition {
        it.copy(
            bodyType = kind,
            rawBody = if (kind == BodyKind.Json && it.rawBody.isEmpty()) BodyTemplates.defaultFor(it.rawBody) else it.rawBody,
        )
    }

    /**
     * Only a JSON definition exposes the parsed fallback text.
     */
    val scopedText: String?
        get() = fallbackText
            ?.let { JsonBodyValidator.validate(it) }
            .takeIf { definition.bodyType == BodyKind.Json }

    val resolveText: String?
        get() = overrideText
            ?: scopedText

    val displayName: String
        get() = fallbackText ?: definition.rawBody

    fun applyDefinition(next: KeyDefinition) {
        // Local edits win, so an incoming definition applies only while there is no override or
        // scoped text.
        if (resolveText != null) return
        if (next != definition) definition = next
    }
}
