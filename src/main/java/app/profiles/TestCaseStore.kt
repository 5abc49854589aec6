/*
 * Keeps saved test cases as a list of Profile in a StoredValue on the paramProfiles file under the
 * given root path, and value forwards to records.
 */
package app.profiles

import kotlinx.serialization.builtins.ListSerializer

/** Persists the saved test cases as a list of [Profile]s. */
class TestCaseStore(path: String? = null) : ValueHolder<List<Profile>> {
    private val store = path?.let {
        StoredValue(
            file = StorePaths.forRoot(it).paramProfiles,
            serializer = ListSerializer(Profile.serializer()),
            default = emptyList(),
        )
    }

    override val hasValue: Boolean get() = store?.hasValue ?: false

    /**
     * Without a path, reads give an empty list and writes are dropped.
     */
    var records: List<Profile>
        get() = store?.value ?: emptyList()
        set(value) { store?.value = value }

    override var value: List<Profile>
        get() = records
        set(value) { records = value }
}
