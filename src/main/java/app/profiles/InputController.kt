package app.profiles

/**
 * The tabs' state that outlives tab switches: the apps form, the Params panel ([history]) and one
 * key editor per translation set.
 */
class InputController {
    internal val apps = DraftStore()
    val history = PanelState()
    private val sessions = HashMap<String, KeyEditState>()

    internal fun session(id: String): KeyEditState = sessions.getOrPut(id) { KeyEditState() }
}
