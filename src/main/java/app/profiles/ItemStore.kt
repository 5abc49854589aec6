/*
 * Holds a list of flow drafts (ConfigData) as a state flow, edits it only through immutable
 * copies, and writes edits back to a ValueHolder. Each mutating method reads state.value, builds a
 * new ConfigData and hands it to publish, which replaces the state and runs the notifier. A
 * separate selectedId flow is combined with the state to expose the selected draft. The
 * constructor loads the source before any edit can happen, and close stops both the scope and the
 * save worker.
 */
package app.profiles

import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The dispatcher drives only the scope that keeps selected up to date, while saveDispatcher backs
 * the save worker.
 */
class ItemStore(
    private val source: ValueHolder<ConfigData>,
    dispatcher: CoroutineDispatcher,
    saveDispatcher: CoroutineDispatcher,
) {
    /**
     * Builds a SuiteConfigStore for the project directory, with Default for the selection flow and
     * IO for saves.
     */
    constructor(projectDir: String) : this(
        source = SuiteConfigStore(projectDir),
        dispatcher = Dispatchers.Default,
        saveDispatcher = Dispatchers.IO,
    )

    // Saves run on a serial worker backed by the save dispatcher; the
    // notifier writes the current state to the source when triggered.
    private val scope: CoroutineScope = supervisedScope(dispatcher)
    private val worker = SerialFileQueue(saveDispatcher)
    /**
     * Assigning to this public flow directly skips publish, so such a change does not run the
     * notifier.
     */
    val state = MutableStateFlow(ConfigData())
    /**
     * The lambda reads state.value when it executes rather than when run() is called, so it saves
     * whatever state is current at that moment.
     */
    private val notifier = OnceRunner(worker) { source.setValue(state.value) }

    val items: StateFlow<ConfigData> = state.asStateFlow()

    private val selectedId = MutableStateFlow<String?>(null)
    /**
     * With flows [a, b], an id of "x" or null yields a; with no flows the result is null. Eager
     * start means the value is kept current even with no collectors.
     */
    val selected: StateFlow<FlowDraft?> = combine(state, selectedId) { cfg, id ->
        cfg.flows.firstOrNull { it.id == id } ?: cfg.flows.firstOrNull()
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Runs after the field initializers, so state briefly holds an empty ConfigData. Unlike
     * reload, this reads source.value without checking hasValue.
     */
    init {
        val loaded = source.value
        state.value = loaded
        selectedId.value = loaded.flows.firstOrNull()?.id
    }

    fun close() {
        scope.cancel()
        worker.close()
    }

    /** Sync the in-memory state from persistent storage. Returns false if the source has nothing to load. */
    fun reload(): Boolean {
        if (!source.hasValue()) return false
        val loaded = source.value
        state.value = loaded
        // Clear a stale selection so UI doesn't target an item no longer present.
        if (loaded.flows.none { it.id == selectedId.value }) {
            selectedId.value = loaded.flows.firstOrNull()?.id
        }
        return true
    }

    fun addItem(title: String, prefix: String): Boolean {
        val name = title.trim()
        val cleanPrefix = prefix.trim()
        // Blank input after trimming, such as "  ", is rejected before any duplicate check.
        if (name.isEmpty() || cleanPrefix.isEmpty()) return false
        val cur = state.value
        // Titles are unique ignoring case, while prefixes are unique after trimming but compared
        // case-sensitively.
        if (cur.flows.any { it.title.equals(name, ignoreCase = true) }) return false
        if (cur.flows.any { it.name.trim() == cleanPrefix }) return false
        val fresh = FlowDraft(
            id = "app-${randomId()}",
            title = name,
            name = cleanPrefix,
            languages = emptyList(),
            rows = emptyList(),
            language = "",
        )
        // Publishing before changing the id lets the new id find its draft in the state, instead
        // of falling back to the first draft.
        publish(cur.copy(flows = cur.flows + fresh))
        selectedId.value = fresh.id
        return true
    }

    fun removeItem(id: String) {
        val cur = state.value
        // The last remaining draft is never removed. An unknown id still publishes an unchanged
        // list.
        if (cur.flows.size <= 1) return
        val updated = cur.flows.filter { it.id != id }
        publish(cur.copy(flows = updated))
        if (selectedId.value == id) selectedId.value = updated.firstOrNull()?.id
    }

    fun renameItem(id: String, newName: String): Boolean {
        val clean = newName.trim()
        if (clean.isEmpty()) return false
        val cur = state.value
        // The draft being renamed is excluded from the conflict check, so renaming it to its own
        // current prefix succeeds.
        if (cur.flows.any { it.id != id && it.name.trim() == clean }) return false
        if (!cur.flows.any { it.id == id }) {
            // A missing item has nothing to save, yet the rename still succeeds.
            return true
        }
        val updated = cur.flows.map { if (it.id == id) it.copy(name = clean) else it }
        publish(cur.copy(flows = updated))
        return true
    }

    /**
     * Appends a row with an empty key and does not check that keys are unique.
     */
    fun addRow(id: String) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id) it.copy(rows = it.rows + Row(key = "")) else it
        }))
    }

    fun addLanguage(id: String, code: String): Boolean {
        val clean = code.trim()
        if (clean.isEmpty()) return false
        val draft = state.value.flows.firstOrNull { it.id == id } ?: return false
        // The comparison ignores case, so "EN" is rejected when "en" already exists.
        if (draft.languages.any { it.code.equals(clean, ignoreCase = true) }) return false
        // Two languages may not share a non-blank name.
        val parsedNew = LanguageEntry(clean)
        if (parsedNew.name.isNotBlank() &&
            draft.languages.any { it.name.isNotBlank() && it.name.equals(parsedNew.name, ignoreCase = true) }
        ) return false
        publish(state.value.copy(flows = state.value.flows.map {
            if (it.id == id) it.copy(
                languages = it.languages + parsedNew,
                language = it.language.ifBlank { parsedNew.code },
            ) else it
        }))
        return true
    }

    fun removeLanguage(id: String, code: String) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id) {
                val updatedLanguages = it.languages.filter { lang -> lang.code != code }
                // Removing a language also drops its values from every row, so rows never keep
                // values for a language that is gone.
                val updatedRows = it.rows.map { row -> row.copy(values = row.values - code) }
                val updatedLanguage =
                    if (it.language == code) updatedLanguages.firstOrNull()?.code ?: "" else it.language
                it.copy(languages = updatedLanguages, rows = updatedRows, language = updatedLanguage)
            } else it
        }))
    }

    /**
     * Accepts any code, including one that is not in the draft's languages.
     */
    fun setFallbackLanguage(id: String, code: String) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id) it.copy(language = code) else it
        }))
    }

    fun addRowWithValues(id: String, key: String, values: Map<String, String>): Boolean {
        val clean = key.trim()
        val draft = state.value.flows.firstOrNull { it.id == id } ?: return false
        if (clean.isEmpty()) return false
        // Row keys must be unique within an item.
        if (draft.rows.any { it.key == clean }) return false
        // Blank values are not stored.
        val cleanValues = values.filter { it.value.isNotBlank() }
        val cur = state.value
        if (cur.flows.none { it.id == id }) return true
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id) it.copy(rows = it.rows + Row(key = clean, values = cleanValues)) else it
        }))
        return true
    }

    fun removeRow(id: String, index: Int) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            // An index outside the row range leaves the rows unchanged, but the state is still
            // published.
            if (it.id == id && index in it.rows.indices) it.copy(
                rows = it.rows.filterIndexed { i, _ -> i != index },
            ) else it
        }))
    }

    /**
     * The new key is stored as given: it is not trimmed and not checked for duplicates.
     */
    fun renameRow(id: String, index: Int, newKey: String) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id && index in it.rows.indices) it.copy(
                rows = it.rows.mapIndexed { i, r -> if (i == index) r.copy(key = newKey) else r },
            ) else it
        }))
    }

    fun setRowValue(id: String, index: Int, key: String, value: String) {
        val cur = state.value
        if (cur.flows.none { it.id == id }) return
        publish(cur.copy(flows = cur.flows.map {
            if (it.id == id && index in it.rows.indices) it.copy(
                rows = it.rows.mapIndexed { i, r ->
                    if (i == index) r.copy(values = r.values + (key to value)) else r
                },
            ) else it
        }))
    }

    /**
     * Every edit goes through here, so each change to the state is followed by a notifier run.
     */
    private fun publish(updated: ConfigData) {
        state.value = updated
        notifier.run()
    }

    /**
     * Four letters from a to z give 26^4 = 456,976 possible ids.
     */
    private fun randomId(): String =
        (1..4).map { ('a'..'z').random() }.joinToString("")
}
