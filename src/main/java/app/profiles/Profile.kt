package app.profiles

import java.util.UUID
import kotlinx.serialization.Serializable

/** A param profile: a value per key name. */
@Serializable
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val values: Map<String, String> = emptyMap(),
) {
    constructor(name: String, params: Map<String, String>) : this(name = name, values = params)

    val params: Map<String, String> get() = values

    /** The key that per-profile counts are kept under. */
    val kind: String get() = id
}
