/*
 * Keeps a state flow of which (profile name, key name) pairs have a secret, which take it or their
 * hosts from the environment, which failed to save, and each pair's saved hosts text. Each public
 * method submits its work to the serial queue: it writes through SecretStore, then recompute
 * rebuilds the whole state from the file and the environment. Only notSaved carries over from the
 * previous state.
 */
package app.profiles

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecretCellStore(
    projectDir: String?,
    private val file: SecretFile,
    environment: (String) -> String?,
    private val queue: SerialFileQueue,
    private val profileNames: () -> List<String>,
    private val keyNames: () -> List<String>,
) {
    /**
     * Writes go through this store, while savedSecret reads the file itself, so an environment
     * secret never counts as the saved value.
     */
    val secrets = SecretStore(projectDir, environment, file)

    /**
     * Without a project directory there is no secretIdOf, so savedSecret always returns null.
     */
    private val secretIdOf: ((Pair<String, String>) -> String)? = projectDir?.let { t ->
        { pair -> SecretStore.secretId(t, pair.first, pair.second) }
    }
    /**
     * Empty until the first queued reload or change has run.
     */
    private val mutableState = MutableStateFlow(SecretCells())
    val state: StateFlow<SecretCells> = mutableState.asStateFlow()

    /**
     * Rebuilds everything; notSaved keeps its pairs, minus those no longer in the profile and key
     * grid.
     */
    fun reload() {
        queue.submit {
            recompute(changed = null, saved = true)
        }
    }

    fun saveSecret(pair: Pair<String, String>, newValue: String) {
        queue.submit {
            secrets.writeSecret(pair.first, pair.second, newValue)
            // The pair leaves notSaved when the secret read back equals the saved value;
            // otherwise it joins notSaved.
            recompute(pair, savedSecret(pair) == newValue)
        }
    }

    fun clearSecret(left: Pair<String, String>) {
        queue.submit {
            secrets.deleteSecret(left.first, left.second)
            // Saved only when no secret is read back for the pair.
            recompute(left, savedSecret(left) == null)
        }
    }

    /**
     * A host list that fails the check is not written and no error is kept; the state is still
     * rebuilt.
     */
    fun saveHosts(pair: Pair<String, String>, newValue: String) {
        queue.submit {
            val rejection = SecretReader.check(newValue)
            if (rejection == null)
                secrets.writeHosts(pair.first, pair.second, newValue)
            recompute(null, saved = true)
        }
    }

    /**
     * Each change moves a pair's hosts and secret from the first pair to the second: the source
     * hosts are overwritten with an empty text, and the source secret is deleted.
     */
    fun applyChanges(changes: List<Pair<Pair<String, String>, Pair<String, String>>>) {
        queue.submit {
            changes.forEach { change ->
                val (from, to) = change
                val value = secrets.readHosts(from.first, from.second)
                if (value != null) {
                    secrets.writeHosts(to.first, to.second, value)
                    secrets.writeHosts(from.first, from.second, "")
                }
                // Pairs without a saved secret stop here; otherwise the target takes the
                // secret and the source is deleted.
                val secret = savedSecret(from) ?: return@forEach
                secrets.writeSecret(to.first, to.second, secret)
                secrets.deleteSecret(from.first, from.second)
            }
            recompute(changed = null, saved = true)
        }
    }

    /**
     * Deletes each pair's secret and blanks its hosts, then rebuilds.
     */
    fun clearSecrets(locals: List<Pair<String, String>>) {
        queue.submit {
            locals.forEach {
                secrets.deleteSecret(it.first, it.second)
                secrets.writeHosts(it.first, it.second, "")
            }
            recompute(changed = null, saved = true)
        }
    }

    /**
     * Reads the file alone, skipping the environment; always null without a project directory.
     */
    private fun savedSecret(pair: Pair<String, String>): String? =
        secretIdOf?.let { g -> file.read(g(pair)) }

    private fun recompute(changed: Pair<String, String>?, saved: Boolean) {
        val keys = keyNames()
        // Every profile with every key: 2 profiles and 3 keys give 6 pairs.
        val all = profileNames().flatMap { s -> keys.map { s to it } }
        val hostsFromEnvironment = all.filter { (profile, key) -> secrets.hostsFromEnvironment(profile, key) }.toHashSet()
        val set = all.filter { (profile, key) -> secrets.get(profile, key) != null }.toHashSet()
        val values = all.mapNotNull { (profile, key) ->
            val value = secrets.readHosts(profile, key) ?: return@mapNotNull null
            (profile to key) to value
        }.toMap()
        val fromEnvironment = all.filter { (profile, key) -> secrets.secretFromEnvironment(profile, key) }.toHashSet()
        // Retry until the new state replaces the one it was derived from.
        while (true) {
            val current = mutableState.value
            val candidate =
                when {
                    // A rebuild with no changed pair keeps notSaved as it was.
                    changed == null -> current.notSaved
                    saved -> current.notSaved - changed
                    else -> current.notSaved + changed
                }
            // Drops pairs whose profile or key is gone, so deleted names do not stay marked
            // unsaved.
            val notSaved = candidate.filterTo(HashSet()) { pair -> pair in all }
            val updated = SecretCells(set, fromEnvironment, notSaved, values, hostsFromEnvironment)
            if (mutableState.compareAndSet(current, updated)) return
        }
    }
}
