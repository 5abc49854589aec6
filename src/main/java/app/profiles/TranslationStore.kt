package app.profiles

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TranslationStore(
    template: String?,
    private val translator: TranslationFile,
    transform: (String) -> String?,
    private val dispatcher: SerialFileQueue,
    private val leftSources: () -> List<String>,
    private val rightSources: () -> List<String>,
) {
    val translations = TranslationCache(template, transform, translator)

    /**
     * Without a template there is no lookup, so translate always returns null.
     */
    private val lookup: ((Pair<String, String>) -> String)? = template?.let { t ->
        { pair -> TranslationCache.format(t, pair.first, pair.second) }
    }
    private val mutableState = MutableStateFlow(SecretCells())
    val state: StateFlow<SecretCells> = mutableState.asStateFlow()

    fun reload() {
        dispatcher.submit {
            recompute(changed = null, backed = true)
        }
    }

    fun saveTranslation(pair: Pair<String, String>, newValue: String) {
        dispatcher.submit {
            translations.set(pair.first, pair.second, newValue)
            // The pair leaves notSaved when the template translation equals the saved value;
            // otherwise it joins notSaved.
            recompute(pair, translate(pair) == newValue)
        }
    }

    fun removeTranslation(left: Pair<String, String>) {
        dispatcher.submit {
            translations.delete(left.first, left.second)
            // Backed only when the template gives no translation for the pair.
            recompute(left, translate(left) == null)
        }
    }

    fun addTranslation(pair: Pair<String, String>, newValue: String) {
        dispatcher.submit {
            // A rejected value is not added, but state is still recomputed.
            val rejection = ValidatorCompanion.check(newValue)
            if (rejection == null)
                translations.add(pair.first, pair.second, newValue)
            recompute(null, backed = true)
        }
    }

    fun applyChanges(changes: List<Pair<Pair<String, String>, Pair<String, String>>>) {
        dispatcher.submit {
            changes.forEach { change ->
                val (from, to) = change
                val value = translations.read(from.first, from.second)
                if (value != null) {
                    translations.add(to.first, to.second, value)
                    // The source keeps an empty value instead of being removed.
                    translations.add(from.first, from.second, "")
                }
                // Pairs without a template translation stop here; otherwise the target takes the
                // translation and the source is deleted.
                val translated = translate(from) ?: return@forEach
                translations.set(to.first, to.second, translated)
                translations.delete(from.first, from.second)
            }
            recompute(changed = null, backed = true)
        }
    }

    fun removeTranslations(locals: List<Pair<String, String>>) {
        dispatcher.submit {
            locals.forEach {
                translations.delete(it.first, it.second)
                // Deleting then adding empty leaves the pair present with an empty value.
                translations.add(it.first, it.second, "")
            }
            recompute(changed = null, backed = true)
        }
    }

    private fun translate(pair: Pair<String, String>): String? =
        lookup?.let { g -> translator.translate(g(pair)) }

    private fun recompute(changed: Pair<String, String>?, backed: Boolean) {
        val sys = rightSources()
        // Every left source crossed with every right source, e.g. 2 left and 3 right give 6 pairs.
        val all = leftSources().flatMap { s -> sys.map { s to it } }
        val local = all.filter { (s, s2) -> translations.isLocal(s, s2) }.toHashSet()
        val set = all.filter { (s, s2) -> translations.get(s, s2) != null }.toHashSet()
        val values = all.mapNotNull { (s, s2) ->
            val value = translations.read(s, s2) ?: return@mapNotNull null
            (s to s2) to value
        }.toMap()
        // Derived once, outside the retry loop; only notSaved is rebuilt on each attempt.
        val fromEnvironment = all.filter { (s, s2) -> translations.isUnsaved(s, s2) }.toHashSet()
        // Retry until the new state replaces the one it was derived from.
        while (true) {
            val current = mutableState.value
            val candidate =
                when {
                    changed == null -> current.notSaved
                    backed -> current.notSaved - changed
                    else -> current.notSaved + changed
                }
            // Pairs whose sources are no longer listed are dropped.
            val notSaved = candidate.filterTo(HashSet()) { pair -> pair in all }
            val updated = SecretCells(set, fromEnvironment, notSaved, values, local)
            if (mutableState.compareAndSet(current, updated)) return
        }
    }
}
