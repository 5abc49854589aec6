package app.profiles

/**
 * The Params tab's state derived on each composition: the [source] index, the [keys] that the
 * search and filter show, the [selected] key, the active profile [meta] and the keys whose
 * request has a reference error ([tags]).
 */
class SuggestionItem(
    val source: TranslationIndex,
    val keys: List<String>,
    val selected: String?,
    val meta: Profile?,
    val tags: Set<String>,
)

typealias DrawerHost = ContentHost

/** The layout that the new-key row aligns its fields to. */
typealias EditorScope = ScrollSlot
