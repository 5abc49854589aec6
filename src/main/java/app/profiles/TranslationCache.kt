package app.profiles

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The secrets and their hosts of the project in [template], by (profile name, key name): kept in
 * [translator] on this machine, while the environment ([transform]) wins over them. Without a
 * template nothing is kept and only the environment is read.
 */
class TranslationCache(
    private val template: String?,
    private val transform: (String) -> String?,
    private val translator: TranslationFile,
) : ValidatorCompanion {
    /** Keeps the secret. */
    fun set(profile: String, key: String, value: String) {
        template?.let { translator.write(format(it, profile, key), value) }
    }

    fun delete(profile: String, key: String) {
        template?.let { translator.write(format(it, profile, key), null) }
    }

    /** The hosts text kept on this machine, or null. */
    fun read(profile: String, key: String): String? = template?.let { translator.translate(hostsId(it, profile, key)) }

    /** Keeps the hosts text (trimmed). */
    fun add(profile: String, key: String, hosts: String) {
        template?.let { translator.write(hostsId(it, profile, key), hosts.trim()) }
    }

    /** The secret in use comes from the environment, not from what is saved here. */
    fun isUnsaved(profile: String, key: String): Boolean = env(ValidatorCompanion.paramLabel(profile, key)) != null

    /** The hosts come from this machine's environment. */
    fun isLocal(profile: String, key: String): Boolean = env(ValidatorCompanion.hostLabel(profile, key)) != null

    override fun get(profile: String, key: String): String? =
        env(ValidatorCompanion.paramLabel(profile, key)) ?: template?.let { translator.translate(format(it, profile, key)) }

    override fun hosts(profile: String, key: String): List<String> =
        ValidatorCompanion.hostsIn(env(ValidatorCompanion.hostLabel(profile, key)) ?: read(profile, key).orEmpty())

    private fun env(name: String): String? = transform(name)?.takeIf { it.isNotEmpty() }

    private fun hostsId(template: String, profile: String, key: String) = "hosts " + format(template, profile, key)

    companion object {
        /** The id of a secret: the project's full path, the profile and the key as a JSON array, so none collide. */
        fun format(template: String, profile: String, key: String): String =
            Json.encodeToString(
                ListSerializer(String.serializer()),
                listOf(File(template).absoluteFile.normalize().path, profile, key),
            )
    }
}
