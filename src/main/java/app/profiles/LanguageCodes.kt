package app.profiles

/** The known languages: common language names and their ISO 639-1 codes. */
object LanguageCodes {
    private val known = listOf(
        LanguageEntry("en", "English"),
        LanguageEntry("de", "German"),
        LanguageEntry("fr", "French"),
        LanguageEntry("es", "Spanish"),
        LanguageEntry("it", "Italian"),
        LanguageEntry("pt", "Portuguese"),
        LanguageEntry("nl", "Dutch"),
        LanguageEntry("pl", "Polish"),
        LanguageEntry("ru", "Russian"),
        LanguageEntry("uk", "Ukrainian"),
        LanguageEntry("ka", "Georgian"),
        LanguageEntry("tr", "Turkish"),
        LanguageEntry("ar", "Arabic"),
        LanguageEntry("zh", "Chinese"),
        LanguageEntry("ja", "Japanese"),
        LanguageEntry("ko", "Korean"),
    )

    fun all(): List<LanguageEntry> = known

    /** The code of a known language name or code (any case), or "" when unknown. */
    fun codeFor(text: String): String = find(text)?.code ?: ""

    /** The name of a known language name or code (any case), or "" when unknown. */
    fun displayName(text: String): String = find(text)?.name ?: ""

    private fun find(text: String): LanguageEntry? {
        val t = text.trim()
        return known.firstOrNull { it.name.equals(t, ignoreCase = true) || it.code.equals(t, ignoreCase = true) }
    }
}
