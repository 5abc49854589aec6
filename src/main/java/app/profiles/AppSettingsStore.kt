/*
 * Keeps AppSettings in a StoredValue on the paramSources file under the given root path, and value
 * simply forwards to paramSources.
 */
package app.profiles

/** Persists [AppSettings]. */
class AppSettingsStore(path: String? = null) : ValueHolder<AppSettings> {
    private val store = path?.let {
        StoredValue(
            file = StorePaths.forRoot(it).paramSources,
            serializer = AppSettings.serializer(),
            default = AppSettings.defaults(),
        )
    }

    override val hasValue: Boolean get() = store?.hasValue ?: false

    /**
     * Without a path, reads return AppSettings.defaults() and assignments are discarded.
     */
    var paramSources: AppSettings
        get() = store?.value ?: AppSettings.defaults()
        set(value) { store?.value = value }

    override var value: AppSettings
        get() = paramSources
        set(value) { paramSources = value }
}
