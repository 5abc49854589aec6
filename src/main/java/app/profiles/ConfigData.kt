package app.profiles

import kotlinx.serialization.Serializable

/** The translations file: its sets of texts. */
@Serializable
data class ConfigData(val flows: List<FlowDraft> = emptyList()) {
    val entries: List<FlowDraft> get() = flows
}

/**
 * One translation set: [name] is the `@prefix` units read, [language] the fallback language's code,
 * [rows] the keys with a text per language code.
 */
@Serializable
data class FlowDraft(
    val id: String,
    val title: String,
    val name: String,
    val languages: List<LanguageEntry> = emptyList(),
    val rows: List<Row> = emptyList(),
    val language: String = "",
) {
    val key: String get() = id
    val prefix: String get() = name
    val fallback: String get() = language
    val defaultLanguage: String get() = language
}

typealias KeyEntry = FlowDraft

/** One key of a set and its texts by language code. */
@Serializable
data class Row(val key: String, val values: Map<String, String> = emptyMap()) {
    val name: String get() = key
    val source: String get() = key
    val translations: Map<String, String> get() = values
}

/**
 * A language of a set. [code] keys the row texts (the ISO 639-1 code when known, else the typed text);
 * [name] is the display name, blank when the code is unknown; [label] is the code, shown upper-cased.
 */
@Serializable
data class LanguageEntry(val code: String, val name: String) {
    /** Reads one typed text: a known name or code gives both parts; other text is kept as the code. */
    constructor(text: String) : this(
        LanguageCodes.codeFor(text).ifBlank { text.trim() },
        LanguageCodes.displayName(text),
    )

    val id: String get() = code
    val tag: String get() = code
    val label: String get() = code
    val note: String get() = name
}
