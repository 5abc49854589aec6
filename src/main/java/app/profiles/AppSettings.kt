package app.profiles

import kotlinx.serialization.Serializable

/** The params' sources: the secret keys and the request definitions by key name. */
@Serializable
data class AppSettings(
    val keys: List<String> = emptyList(),
    val definitions: Map<String, KeyDefinition> = emptyMap(),
) {
    /** Keys that are not profile columns: the secrets and the requests. */
    val extraKeys: List<String> get() = keys + definitions.keys

    /** The secret keys, whose values are kept per profile on this machine. */
    val names: List<String> get() = keys

    fun environmentKeys(): List<String> = keys

    fun definitions(): Map<String, KeyDefinition> = definitions

    fun statusOf(key: String): CellStatus = when (key) {
        in keys -> CellStatus.LOCAL
        in definitions -> CellStatus.REQUEST
        else -> CellStatus.PROFILE
    }

    fun stateOf(key: String): CellStatus = statusOf(key)

    fun cellStatus(key: String): CellStatus = statusOf(key)

    companion object {
        fun empty() = AppSettings()

        fun defaults() = AppSettings()
    }
}

typealias ProfileSnapshot = AppSettings
