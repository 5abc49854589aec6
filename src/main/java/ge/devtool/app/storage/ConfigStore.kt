package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** The JSON format of every stored file. */
val StorageJson = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

/** Reads [file] as JSON; [default] when it is absent or unreadable (the latter is logged). */
fun <T> File.readJson(serializer: KSerializer<T>, default: T): T {
    if (!exists()) return default
    return runCatching { StorageJson.decodeFromString(serializer, readText()) }
        .onFailure { AppLogger.e("Storage", "Could not read $this", it) }
        .getOrDefault(default)
}

/** Writes [value] as JSON through a temporary file, so a reader never sees half a file. */
fun <T> File.writeJson(serializer: KSerializer<T>, value: T) {
    val dir = absoluteFile.parentFile.apply { mkdirs() }
    val tmp = File.createTempFile(name, ".tmp", dir)
    tmp.writeText(StorageJson.encodeToString(serializer, value))
    Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

/** One value kept as JSON in [fileName] under [dir], or under [AppPaths.dataDir] without one. */
class ConfigStore<T>(
    private val fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val dir: File? = null,
) {
    private val file: File get() = File(dir ?: AppPaths.dataDir, fileName)

    fun load(): T = file.readJson(serializer, default)

    fun save(value: T) = file.writeJson(serializer, value)
}
