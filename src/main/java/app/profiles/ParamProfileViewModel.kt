/*
 * Holds the parameter profiles, the selected profile id and the source settings as state flows,
 * and writes every change back to its store through one serial save queue. Each mutating method
 * builds a new list or settings value, assigns it to the state, then asks a persister to save it.
 * Derived flows combine profiles, sources and selection; the filtered view applies environment
 * resolution after a 300 ms debounce. Secret values live in a SecretCellStore keyed by (profile
 * name, source name), so renames and removals move or clear those entries before the profile list
 * changes. A collector reloads that store whenever the set of profile or source names changes.
 */
package app.profiles

import ge.devtool.app.storage.ConfigStore
import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

class ParamProfileViewModel(
    private val profileStore: ValueHolder<List<Profile>>,
    private val selectedIdStore: ConfigStore<String>,
    dispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val sourcesStore: ValueHolder<AppSettings> = DefaultSourcesHolder,
    projectDir: String? = null,
    secretsFile: SecretFile = DefaultSecretFile,
    envLookup: (String) -> String? = System::getenv,
    private val settings: RunSettings = DefaultRunSettings(),
) {
    /**
     * Hosts the eager sharing of the derived flows and the reload collector; close cancels it.
     */
    private val scope: CoroutineScope = supervisedScope(dispatcher)

    /**
     * Shared by both persisters, selection saves and the secret store, so all file writes go
     * through this one queue.
     */
    private val saveQueue = SerialFileQueue(ioDispatcher)

    private val profilesState = MutableStateFlow(profileStore.getValue())

    val profiles: StateFlow<List<Profile>> = profilesState.asStateFlow()

    private val selectedIdState = MutableStateFlow(selectedIdStore.load())

    /**
     * Null when no profile has the selected id, for example after selectProfile(null) stores an
     * empty string.
     */
    val selectedProfile: StateFlow<Profile?> = combine(profilesState, selectedIdState) { profilesList, selectedId ->
        profilesList.firstOrNull { it.id == selectedId }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    private val sourcesState = MutableStateFlow(sourcesStore.getValue())

    val sources: StateFlow<AppSettings> = sourcesState.asStateFlow()

    /**
     * The lambda reads profilesState.value when it executes, so it saves whatever list is current
     * at that moment, not the list from the time run() was called.
     */
    private val profilesPersister = OnceRunner(saveQueue) {
        profileStore.setValue(profilesState.value)
    }

    private val sourcesPersister = OnceRunner(saveQueue) {
        sourcesStore.setValue(sourcesState.value)
    }

    /**
     * The two lambdas let the secret store ask for the current profile names and source names on
     * demand.
     */
    private val secretStore = SecretCellStore(
        projectDir,
        secretsFile,
        envLookup,
        saveQueue,
        { profilesState.value.map { it.name } },
        { sourcesState.value.names },
    )

    val secretCells: StateFlow<SecretCells> = secretStore.state

    val secrets: SecretReader
        get() = secretStore.secrets

    /**
     * Edits made within 300 ms of each other produce one emission carrying the last state; the
     * initial value is computed directly so readers see resolved profiles before the first
     * debounce.
     */
    val filteredProfiles: StateFlow<List<Profile>> =
        combine(profilesState, sourcesState, ReferenceResolver::applyEnvironment)
            .debounce(300L)
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                ReferenceResolver.applyEnvironment(profilesState.value, sourcesState.value),
            )

    /**
     * Follows the debounced list, so it can briefly lag behind selectedProfile.
     */
    val filteredSelectedProfile: StateFlow<Profile?> =
        combine(filteredProfiles, selectedIdState) { profilesList, selectedId ->
            profilesList.firstOrNull { it.id == selectedId }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    init {
        // Reload the session whenever the set of profile names or source names changes.
        scope.launch {
            // Only names are compared, so editing a parameter value triggers no reload, while
            // renaming profile "A" to "B" does. The first emission also triggers a reload at
            // startup.
            combine(profilesState, sourcesState) { profilesList, sourcesData ->
                profilesList.map { it.name } to sourcesData.names
            }.distinctUntilChanged().collect {
                secretStore.reload()
            }
        }
    }

    /**
     * Uses the directory for every store and as the project directory; the secrets file,
     * environment lookup and run settings keep their defaults.
     */
    constructor(directory: String) : this(
        TestCaseStore(directory),
        createConfigStore(directory, "selected_param_profile_id.json"),
        Dispatchers.Default,
        Dispatchers.IO,
        AppSettingsStore(directory),
        directory,
    )

    /**
     * The scope is cancelled first, so no collector submits work to the queue after it is closed.
     */
    fun close() {
        scope.cancel()
        saveQueue.close()
    }

    /**
     * A store without a value leaves its state untouched; returns true if either store had one.
     * Nothing is persisted here.
     */
    fun reloadFromStores(): Boolean {
        val hasProfiles = profileStore.hasValue()
        val hasSources = sourcesStore.hasValue()
        if (hasProfiles) profilesState.value = profileStore.getValue()
        if (hasSources) sourcesState.value = sourcesStore.getValue()
        return hasProfiles || hasSources
    }

    /**
     * The state changes at once, while the disk write waits its turn in the queue.
     */
    fun selectProfile(id: String?) {
        val normalised = id ?: ""
        selectedIdState.value = normalised
        saveQueue.submit { selectedIdStore.save(normalised) }
    }

    /**
     * Only the first profile added to an empty list becomes selected.
     */
    fun addProfile(name: String, params: Map<String, String> = emptyMap()): Profile {
        val profile = Profile(name = name.trim(), params = params)
        val updated = profilesState.value + profile
        profilesState.value = updated
        profilesPersister.run()
        if (updated.size == 1) {
            selectProfile(profile.id)
        }
        return profile
    }

    /**
     * An unknown id leaves the list unchanged but still triggers a save.
     */
    fun updateProfile(profile: Profile) {
        val updated = profilesState.value.map { if (it.id == profile.id) profile else it }
        profilesState.value = updated
        profilesPersister.run()
    }

    /**
     * Secrets are cleared under the old name before the profile disappears; if it was selected,
     * the first remaining profile, or none, is selected instead.
     */
    fun removeProfile(id: String) {
        val profileName = profilesState.value.firstOrNull { it.id == id }?.name ?: return

        secretStore.clearSecrets(sourcesState.value.names.map { key -> profileName to key })

        val updated = profilesState.value.filter { it.id != id }
        profilesState.value = updated
        profilesPersister.run()

        if (selectedIdState.value == id) {
            selectProfile(updated.firstOrNull()?.id)
        }
    }

    fun replaceProfileParams(id: String, params: Map<String, String>) {
        val profile = profilesState.value.firstOrNull { it.id == id } ?: return
        updateProfile(profile.copy(values = params))
    }

    /**
     * Secrets move from (old name, source) to (new name, source) for each source only when the
     * trimmed name differs, so renaming "Dev" to " Dev " moves nothing.
     */
    fun renameProfile(id: String, newName: String) {
        val profile = profilesState.value.firstOrNull { it.id == id } ?: return

        val trimmedName = newName.trim()
        if (trimmedName != profile.name) {
            secretStore.applyChanges(
                sourcesState.value.names.map { key -> (profile.name to key) to (trimmedName to key) }
            )
        }
        updateProfile(profile.copy(name = trimmedName))
    }

    /**
     * The original stays in the list, so the copy never becomes selected automatically.
     */
    fun duplicateProfile(id: String): Profile? {
        val profile = profilesState.value.firstOrNull { it.id == id } ?: return null
        return addProfile(ProfileValueEditor.uniqueCopyName(profile.name, profilesState.value), profile.params)
    }

    fun addKey(name: String, changes: Map<String, String>) {
        setProfilesChecked(ProfileValueEditor.addKey(profilesState.value, name, changes))
    }

    /**
     * Secrets are moved only for a LOCAL source whose trimmed new key is non-empty and different
     * from the old key.
     */
    fun renameSource(oldKey: String, newKey: String) {
        val trimmedKey = newKey.trim()
        if (getSourceState(oldKey) == CellStatus.LOCAL && trimmedKey.isNotEmpty() && trimmedKey != oldKey) {
            secretStore.applyChanges(
                profilesState.value.map { profile -> (profile.name to oldKey) to (profile.name to trimmedKey) }
            )
        }
        setProfilesChecked(ProfileValueEditor.renameColumn(profilesState.value, oldKey, newKey))
        setSources(ReferenceResolver.renameKey(sourcesState.value, oldKey, newKey))
    }

    /**
     * Secrets are cleared first, while the source still exists and still reports its status.
     */
    fun removeSource(name: String) {
        clearSourceFromProfiles(name)
        setProfilesChecked(ProfileValueEditor.removeColumn(profilesState.value, name))
        setSources(ReferenceResolver.removeKey(sourcesState.value, name))
    }

    fun getSourceState(name: String): CellStatus = sourcesState.value.stateOf(name)

    /**
     * Leaving LOCAL clears that source's secrets for every profile, using the status before the
     * change.
     */
    fun setSourceState(name: String, cellStatus: CellStatus) {
        if (cellStatus != CellStatus.LOCAL) clearSourceFromProfiles(name)
        val (updatedProfiles, updatedSources) =
            ReferenceResolver.applyOperation(profilesState.value, sourcesState.value, name, cellStatus)
        setProfilesChecked(updatedProfiles)
        setSources(updatedSources)
    }

    /**
     * Returns the checker's message and changes nothing on error; otherwise it adds or replaces
     * the definition and returns null.
     */
    fun saveRequestDefinition(name: String, config: KeyDefinition): String? {
        val errorMessage =
            ReferenceResolver.checkReference(name, config, profilesState.value, sourcesState.value)
        if (errorMessage != null) return errorMessage

        setSources(
            sourcesState.value.copy(definitions = sourcesState.value.definitions + (name to config))
        )
        return null
    }

    fun saveSecret(profile: String, param: String, value: String) {
        // An empty value is ignored rather than clearing the secret; clearSecret does that.
        if (value.isNotEmpty()) {
            secretStore.saveSecret(profile to param, value)
        }
    }

    fun clearSecret(profile: String, param: String) {
        secretStore.clearSecret(profile to param)
    }

    fun setSecretHosts(profile: String, param: String, value: String) {
        secretStore.saveHosts(profile to param, value)
    }

    // Secret sources keep their per-profile values in the session, keyed by (profile name, source name).
    private fun clearSourceFromProfiles(name: String) {
        if (getSourceState(name) == CellStatus.LOCAL) {
            secretStore.clearSecrets(profilesState.value.map { profile -> profile.name to name })
        }
    }

    suspend fun runTest(
        profileId: String?,
        correlationId: String,
        onAttempt: (RunAttempt) -> Unit = {},
    ): RunResult {
        // The profile list is captured before the dispatcher switch; the sources are read later,
        // inside the block.
        val current = profilesState.value
        val target = current.firstOrNull { it.id == profileId }
            ?: return RunResult(emptyList(), null, "Choose a profile to test with.", null)

        // Cancelling the caller interrupts the blocking run on the IO dispatcher.
        return runInterruptible(ioDispatcher) {
            ProfileRunner.run(
                current,
                sourcesState.value,
                secretStore.secrets,
                target,
                correlationId,
                settings,
                onAttempt = onAttempt,
            )
        }
    }

    private fun setSources(sourcesData: AppSettings) {
        // An equal value skips both the state update and the save.
        if (sourcesData == sourcesState.value) return
        sourcesState.value = sourcesData
        sourcesPersister.run()
    }

    fun updateParamValue(profileName: String, paramName: String, value: String) {
        setProfilesChecked(ProfileValueEditor.setValue(profilesState.value, profileName, paramName, value))
    }

    private fun setProfilesChecked(profilesData: List<Profile>) {
        // An equal list skips the save, unlike updateProfile.
        if (profilesData == profilesState.value) return
        profilesState.value = profilesData
        profilesPersister.run()
    }

    private companion object
}
