package app.profiles

import ge.devtool.app.model.AppProfile
import ge.devtool.app.storage.ConfigStore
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
 * Manages the list of [AppProfile]s and which one is currently selected.
 *
 * Changes are applied to the in-memory state at once and persisted in the background
 * on the I/O dispatcher. Deleting the selected profile automatically selects the first
 * remaining profile or clears the selection when none remain.
 */
class ProfileSelector(
    private val profileSource: ValueHolder<List<AppProfile>>,
    private val selectedProfileStore: ConfigStore<String>,
    dispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val scope: CoroutineScope = supervisedScope(dispatcher)
    private val writes = SerialFileQueue(ioDispatcher)

    private val _profiles = MutableStateFlow<List<AppProfile>>(emptyList())
    val profiles: StateFlow<List<AppProfile>> = _profiles.asStateFlow()

    /**
     * The stored selection is read synchronously at construction. A blank id means nothing is
     * selected.
     */
    private val _selectedId = MutableStateFlow(selectedProfileStore.load())
    val selectedProfile: StateFlow<AppProfile?> = combine(_profiles, _selectedId) { list, id ->
        list.firstOrNull { it.id == id }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * The profile list with the currently selected profile first, preserving the relative
     * order of the remaining profiles.
     */
    val orderedProfiles: StateFlow<List<AppProfile>> = combine(_profiles, _selectedId) { list, id ->
        list.filter { it.id == id } + list.filterNot { it.id == id }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    init {
        _profiles.value = profileSource.value
        // Without a stored selection, the first profile becomes selected, and that choice is
        // persisted too.
        if (_selectedId.value.isBlank() && _profiles.value.isNotEmpty()) {
            saveSelection(_profiles.value.first().id)
        }
    }

    constructor(projectDir: String) : this(
        AppProfilesStore(projectDir),
        createConfigStore(projectDir, "selected_profile_id.json"),
        Dispatchers.Default,
        Dispatchers.IO,
    )

    fun close() {
        scope.cancel()
        writes.close()
    }

    /**
     * Returns an empty string when no profile is selected or the selected id matches no profile.
     */
    fun getSelectedAndroidId(): String = current?.androidPackageId.orEmpty()

    fun getSelectedIosAppId(): String = current?.iosAppId.orEmpty()

    // Read from the sources, since selectedProfile follows them on [scope]'s dispatcher a moment later.
    private val current: AppProfile? get() = _profiles.value.firstOrNull { it.id == _selectedId.value }

    /**
     * Returns false and keeps the current list when the source holds no value.
     */
    fun reloadProfiles(): Boolean {
        if (!profileSource.hasValue) return false
        _profiles.value = profileSource.value
        return true
    }

    fun saveSelection(profileId: String?) {
        val id = profileId.orEmpty()
        // The in-memory id changes before the write is queued, so observers see the new
        // selection at once.
        _selectedId.value = id
        // Writes run one at a time in call order, and close() lets the queued ones finish.
        writes.submit {
            selectedProfileStore.save(id)
        }
    }

    fun addProfile(name: String, androidId: String, iosAppId: String): AppProfile {
        val newProfile = AppProfile(name = name.trim(), androidPackageId = androidId.trim(), iosAppId = iosAppId.trim())
        val updated = _profiles.value + newProfile
        _profiles.value = updated
        persistProfiles(updated)
        // The first profile ever added becomes the selection automatically.
        if (updated.size == 1) saveSelection(newProfile.id)
        return newProfile
    }

    fun replaceProfile(updated: AppProfile) {
        // Matches by id. An unknown id leaves the list unchanged, but it is still persisted.
        val updatedList = _profiles.value.map { if (it.id == updated.id) updated else it }
        _profiles.value = updatedList
        persistProfiles(updatedList)
    }

    fun removeProfile(id: String) {
        val updatedList = _profiles.value.filterNot { it.id == id }
        _profiles.value = updatedList
        persistProfiles(updatedList)
        // Removing the last profile passes null, which stores an empty id and clears the
        // selection.
        if (_selectedId.value == id) {
            saveSelection(updatedList.firstOrNull()?.id)
        }
    }

    private fun persistProfiles(profiles: List<AppProfile>) {
        writes.submit {
            profileSource.value = profiles
        }
    }
}
