package app.profiles

class ParamIndex(
    val entries: List<Profile>,
    private val source: AppSettings,
    private val state: SecretCells,
) {
    /**
     * Keys from profile values, environment keys and definition keys, in that order, with
     * duplicates removed so each key keeps its first position.
     */
    val keys: List<String> = (ProfileValueEditor.collectKeys(entries) + source.environmentKeys() + source.definitions().keys).distinct()

    private class Summary(
        val counts: Map<String, Int>,
        val keySet: Set<String>,
        val total: Int,
    )

    /**
     * Built on first use and then reused by missingCountOf, missingKeys and missingCount, so those
     * three share one scan over all keys and profiles.
     */
    private val summary: Summary by lazy { buildSummary() }

    fun modeOf(key: String): CellStatus = source.cellStatus(key)

    fun hasSecret(first: String, second: String): Boolean = (first to second) in state.set

    /**
     * True if any profile has this key in state.set without it also being in
     * state.fromEnvironment.
     */
    fun hasSavedSecret(s: String): Boolean = entries.any {
        val pair = it.name to s
        pair in state.set && pair !in state.fromEnvironment
    }

    fun definitionOf(s: String): KeyDefinition? = source.definitions()[s]

    fun isMissing(profile: Profile, s: String): Boolean = when (modeOf(s)) {
        CellStatus.PROFILE -> ProfileValueEditor.isValueBlank(profile, s)
        // Under LOCAL a profile matches when its pair is absent from state.set.
        CellStatus.LOCAL -> !hasSecret(profile.name, s)
        // REQUEST keys are never missing, so they add nothing to the summary counts.
        CellStatus.REQUEST -> false
    }

    /**
     * Counts are grouped by kind, so two profiles of one kind that each miss one key both report
     * 2.
     */
    fun missingCountOf(profile: Profile): Int =
        summary.counts[profile.kind] ?: 0

    fun missingKeys(): Set<String> =
        summary.keySet

    fun missingCount(): Int =
        summary.total

    fun profilesMissing(s: String) = entries.filter { isMissing(it, s) }.map(Profile::name)

    /**
     * Null when the key has no definition.
     */
    fun resolve(s: String): String? =
        source.definitions()[s]?.let { ReferenceResolver.checkReference(s, it, entries, source) }

    fun search(query: String, missingOnly: Boolean): List<String> {
        val trimmed = query.trim()
        return keys.filter { key ->
            val found = trimmed.isEmpty() || key.contains(trimmed, ignoreCase = true) || entries.any { key.let(it.values::get)?.contains(trimmed, ignoreCase = true) == true }
            // With missingOnly, keys that miss in no profile are dropped.
            if (missingOnly) found && key in missingKeys() else found
        }
    }

    private fun buildSummary(): Summary {
        val counts = HashMap<String, Int>(entries.size)
        val matchedKeys = LinkedHashSet<String>()
        keys.forEach { s ->
            entries.forEach { profile ->
                if (isMissing(profile, s)) {
                    counts[profile.kind] = (counts[profile.kind] ?: 0) + 1
                    matchedKeys.add(s)
                }
            }
        }
        // The total is the number of missing (profile, key) pairs across all kinds.
        return Summary(counts, matchedKeys, counts.values.sum())
    }
}
