package app.profiles

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The secrets and their hosts of the project in [projectDir], by (profile name, key name): kept in
 * [file] on this machine, while the environment ([environment]) wins over them. Without a
 * project directory nothing is kept and only the environment is read.
 */
class SecretStore(
    private val projectDir: String?,
    private val environment: (String) -> String?,
    private val file: SecretFile,
) : SecretReader {
    /** Keeps the secret. */
    fun writeSecret(profile: String, key: String, value: String) {
        projectDir?.let { file.write(secretId(it, profile, key), value) }
    }

    fun deleteSecret(profile: String, key: String) {
        projectDir?.let { file.write(secretId(it, profile, key), null) }
    }

    /** The hosts text kept on this machine, or null. */
    fun readHosts(profile: String, key: String): String? = projectDir?.let { file.read(hostsId(it, profile, key)) }

    /** Keeps the hosts text (trimmed). */
    fun writeHosts(profile: String, key: String, hosts: String) {
        projectDir?.let { file.write(hostsId(it, profile, key), hosts.trim()) }
    }

    /** The secret in use comes from the environment, not from what is saved here. */
    fun secretFromEnvironment(profile: String, key: String): Boolean = env(SecretReader.secretVariable(profile, key)) != null

    /** The hosts come from this machine's environment. */
    fun hostsFromEnvironment(profile: String, key: String): Boolean = env(SecretReader.hostsVariable(profile, key)) != null

    override fun get(profile: String, key: String): String? =
        env(SecretReader.secretVariable(profile, key)) ?: projectDir?.let { file.read(secretId(it, profile, key)) }

    override fun hosts(profile: String, key: String): List<String> =
        SecretReader.hostsIn(env(SecretReader.hostsVariable(profile, key)) ?: readHosts(profile, key).orEmpty())

    private fun env(name: String): String? = environment(name)?.takeIf { it.isNotEmpty() }

    private fun hostsId(projectDir: String, profile: String, key: String) = "hosts " + secretId(projectDir, profile, key)

    companion object {
        /** The id of a secret: the project's full path, the profile and the key as a JSON array, so none collide. */
        fun secretId(projectDir: String, profile: String, key: String): String =
            Json.encodeToString(
                ListSerializer(String.serializer()),
                listOf(File(projectDir).absoluteFile.normalize().path, profile, key),
            )
    }
}
