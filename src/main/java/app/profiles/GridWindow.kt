package app.profiles

data class GridWindow(
    private val first: Int,
    private val last: Int,
    private val extra: List<Int> = emptyList(),
) {
    fun indices(): List<Int> {
        val window = if (last < first) emptyList() else (first..last).toList()
        if (extra.isEmpty()) return window
        // Extras are sorted in but not deduplicated: 2..4 plus [3] gives [2,3,3,4].
        return (window + extra).sorted()
    }
}
