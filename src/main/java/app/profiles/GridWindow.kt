package app.profiles

data class GridWindow(
    private val first: Int,
    private val last: Int,
    private val pinned: List<Int> = emptyList(),
) {
    fun indices(): List<Int> {
        val window = if (last < first) emptyList() else (first..last).toList()
        if (pinned.isEmpty()) return window
        // Pinned indices are sorted in but not deduplicated: 2..4 plus [3] gives [2,3,3,4].
        return (window + pinned).sorted()
    }
}
