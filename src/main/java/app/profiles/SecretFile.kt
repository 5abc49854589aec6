package app.profiles

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.readJson
import ge.devtool.app.storage.writeJson
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** This machine's store of secrets and their hosts, by the ids that [SecretStore.secretId] makes. */
interface SecretFile {
    /** The value kept under [id], or null. */
    fun read(id: String): String?

    /** Keeps [value] under [id]; null removes it. A failure is logged and leaves the file as it was. */
    fun write(id: String, value: String?)
}

/** `secrets.json` in the user's data directory ([AppPaths.dataDir]), never under a project folder. */
object DefaultSecretFile : SecretFile {
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    private val file: File get() = File(AppPaths.dataDir, "secrets.json")

    @Synchronized
    override fun read(id: String): String? = file.readJson(serializer, emptyMap())[id]

    @Synchronized
    override fun write(id: String, value: String?) {
        val all = file.readJson(serializer, emptyMap())
        runCatching { file.writeJson(serializer, if (value == null) all - id else all + (id to value)) }
            .onFailure { AppLogger.e("Secrets", "Could not write $file", it) }
    }
}
