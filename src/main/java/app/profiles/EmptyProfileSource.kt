/*
 * Holds settings that never report a value: reads return AppSettings.empty() and any assigned
 * settings are discarded without being stored.
 */
package app.profiles

object EmptyProfileSource : ValueHolder<AppSettings> {
    override val hasValue: Boolean get() = false
    override var value: AppSettings
        get() = emptySnapshot()
        set(value) = saveSnapshot(value)

    private fun emptySnapshot(): AppSettings = AppSettings.empty()

    private fun saveSnapshot(snapshot: AppSettings) {
        // Nothing is persisted.
    }
}

val DefaultSourcesHolder = EmptyProfileSource
