package app.profiles

/**
 * Analyses the runs of a [FlowDraft]: which translations are missing, which runs
 * match a filter, and how the flow's languages are described and labelled.
 */
object RunAnalyzer {
    /**
     * A translation only counts as missing when the row's source is non-blank
     * and its translation for [language] is null or blank.
     */
    fun isMissingTranslation(row: Row, language: String): Boolean =
        row.source.isNotBlank() && row.translations[language].isNullOrBlank()

    fun summarize(flow: FlowDraft): RunSummary {
        // Every language starts at 0, so languages with nothing missing still appear and getValue
        // below cannot throw.
        val counts = flow.languages.associate { it.code to 0 }.toMutableMap()
        var runs = 0
        for (r in flow.rows) {
            var any = false
            for (l in flow.languages) {
                if (isMissingTranslation(r, l.code)) {
                    counts[l.code] = counts.getValue(l.code) + 1
                    any = true
                }
            }
            // A run counts once however many languages it misses.
            if (any) runs++
        }
        // Example: row A misses fr and de, row B misses fr: counts fr=2, de=1, runCount=2, total
        // hits 3.
        return RunSummary(counts, runs, counts.values.sum())
    }

    /**
     * Rows matching [query] (case-insensitive; empty matches all) and, when
     * [missingOnly], that still miss at least one translation - as 0-based indices
     * into [FlowDraft.rows].
     */
    fun filterRows(flow: FlowDraft, query: String, missingOnly: Boolean): List<Int> {
        // Trimming makes a whitespace-only query match every run.
        val q = query.trim()
        return flow.rows.indices.filter { i ->
            val r = flow.rows[i]
            // Case-insensitive match on the source or any of the flow's translations.
            val textMatch = q.isEmpty() || r.source.contains(q, true) ||
                flow.languages.any { r.translations[it.code]?.contains(q, true) == true }
            textMatch && (!missingOnly || flow.languages.any { isMissingTranslation(r, it.code) })
        }
    }

    /** Labels (or codes, when the label is blank) of the languages missing a translation in the row at [index]. */
    fun missingLanguagesForRow(flow: FlowDraft, index: Int): List<String> {
        // An index outside the rows yields an empty list.
        val r = flow.rows.getOrNull(index) ?: return emptyList()
        return flow.languages.filter { isMissingTranslation(r, it.code) }
            .map { it.label.ifBlank { it.code } }
    }

    /** True when the flow has more than one language. */
    fun isMultiLanguage(flow: FlowDraft): Boolean = flow.languages.size > 1

    /** Plain-English note on which language the runs of this flow use. */
    fun describeLanguage(flow: FlowDraft): String {
        if (!isMultiLanguage(flow)) {
            // With zero languages the note reads "no language".
            return "Runs use ${flow.languages.firstOrNull()?.code ?: "no language"}. " +
                "Add a language to test another one."
        }
        // The default language is only mentioned when it is one of the flow's languages.
        val locale = flow.defaultLanguage.takeIf { c -> flow.languages.any { it.code == c } }
        return if (locale != null) {
            "Runs use the app's language, or $locale when it can't be read. " +
                "setLanguage switches mid-run."
        } else {
            "Runs use the app's language. setLanguage switches mid-run."
        }
    }

    /** Label for the language column: the only language's code for a single-language flow,
     *  else "Auto · <default>" when the default is one of the flow's languages, or "Auto". */
    fun autoLabel(flow: FlowDraft): String? {
        // Returns null when the flow has no languages.
        if (!isMultiLanguage(flow)) return flow.languages.firstOrNull()?.code
        val locale = flow.defaultLanguage.takeIf { c -> flow.languages.any { it.code == c } }
        return if (locale != null) "Auto · $locale" else "Auto"
    }
}
