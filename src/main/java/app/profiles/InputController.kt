package app.profiles

/**
 * The tabs' state that outlives tab switches: the apps form, the Params panel ([params]) and one
 * key editor per translation set.
 */
class InputController {
    internal val apps = DraftStore()
    val params = PanelState()
    private val sessions = HashMap<String, KeyEditState>()

    internal fun session(id: String): KeyEditState = sessions.getOrPut(id) { KeyEditState() }
}
