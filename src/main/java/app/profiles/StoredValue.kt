package app.profiles

import ge.devtool.app.storage.readJson
import ge.devtool.app.storage.writeJson
import java.io.File
import kotlinx.serialization.KSerializer

/** A value kept as JSON in [file]: each read goes to the file, so changes made outside are seen. */
class StoredValue<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val default: T,
) : ValueHolder<T> {
    override val hasValue: Boolean get() = file.exists()

    override var value: T
        get() = file.readJson(serializer, default)
        set(value) = file.writeJson(serializer, value)
}
