/*
 * Keeps the suite's ConfigData in a StoredValue on the translations file under the given root
 * path, with value forwarding to config.
 */
package app.profiles

/** Persists [ConfigData], the suite's configuration. */
class SuiteConfigStore(path: String? = null) : ValueHolder<ConfigData> {
    private val store = path?.let {
        StoredValue(
            file = StorePaths.forRoot(it).translations,
            serializer = ConfigData.serializer(),
            default = ConfigData(),
        )
    }

    override val hasValue: Boolean get() = store?.hasValue ?: false

    /**
     * With no path, each read gives a new ConfigData() and writes do nothing.
     */
    var config: ConfigData
        get() = store?.value ?: ConfigData()
        set(value) { store?.value = value }

    override var value: ConfigData
        get() = config
        set(value) { config = value }
}
