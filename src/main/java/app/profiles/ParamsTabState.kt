package app.profiles

/**
 * The Params tab's state derived on each composition: the [index], the [keys] that the
 * search and filter show, the [selected] key, the active profile [selectedProfile] and the keys
 * whose request has a reference error ([requestErrorKeys]).
 */
class ParamsTabState(
    val index: ParamIndex,
    val keys: List<String>,
    val selected: String?,
    val selectedProfile: Profile?,
    val requestErrorKeys: Set<String>,
)

typealias DrawerHost = ContentHost

/** The layout that the new-key row aligns its fields to. */
typealias EditorScope = ScrollSlot
