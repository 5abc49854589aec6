package app.profiles

/** Per-language counts of missing translations and the number of runs with at least one. */
class RunSummary(
    val counts: Map<String, Int>,
    val runCount: Int,
    private val totalHits: Int,
) {
    /** Keys that miss at least one text: the Missing filter's count. */
    val missingCount: Int get() = runCount
}
