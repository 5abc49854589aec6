package app.profiles

/**
 * What a run reads of the secrets by (profile name, key name); the companion holds the CI variable
 * names that set them from the environment and the hosts check.
 */
interface SecretReader {
    /** The secret, the environment's before the one kept on this machine; null when there is none. */
    fun get(profile: String, key: String): String?

    /** The hosts (lower case) the secret may be sent to, the environment's first; empty when none. */
    fun hosts(profile: String, key: String): List<String>

    companion object {
        private val hostPattern =
            Regex("(?i)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*")

        /** The environment variable that gives the secret, e.g. `SECRET_STAGING__TOKEN`. */
        fun secretVariable(profile: String, key: String): String = "SECRET_${part(profile)}__${part(key)}"

        /** The environment variable that gives the secret's hosts. */
        fun hostsVariable(profile: String, key: String): String = secretVariable(profile, key) + "__HOSTS"

        /** Why [text] is not a list of host names (comma or space separated), or null; empty is valid. */
        fun check(text: String): String? =
            hostsIn(text).firstOrNull { !hostPattern.matches(it) }?.let { "Not a host name: $it" }

        fun hostError(text: String): String? = check(text)

        internal fun hostsIn(text: String): List<String> =
            text.split(',', ' ', '\t', '\n').filter { it.isNotBlank() }.map { it.trim().lowercase() }

        private fun part(name: String) = name.uppercase().replace(Regex("[^A-Z0-9]"), "_")
    }
}
