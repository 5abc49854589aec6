/*
 * Keeps a list of AppProfile entries in a StoredValue on the profiles file under the given root
 * path, and value and profiles are two views of the same data.
 */
package app.profiles

import ge.devtool.app.model.AppProfile
import kotlinx.serialization.builtins.ListSerializer

/** Persists the list of [AppProfile]s. */
class AppProfilesStore(path: String? = null) : ValueHolder<List<AppProfile>> {
    private val store = path?.let {
        StoredValue(
            file = StorePaths.forRoot(it).profiles,
            serializer = ListSerializer(AppProfile.serializer()),
            default = emptyList(),
        )
    }

    override val hasValue: Boolean get() = store?.hasValue ?: false

    /**
     * With a null path there is no store, so reads give an empty list and writes are dropped.
     */
    var profiles: List<AppProfile>
        get() = store?.value ?: emptyList()
        set(value) { store?.value = value }

    override var value: List<AppProfile>
        get() = profiles
        set(value) { profiles = value }
}
