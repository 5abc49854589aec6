package app.profiles

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.builtins.serializer

/**
 * Creates a string [ConfigStore] for [fileName] in the directory for [projectDir].
 * If only a legacy copy of the file exists in the data directory, it is copied
 * over first. Without a [projectDir] the store gets no directory.
 */
fun createConfigStore(
    projectDir: String?,
    fileName: String,
): ConfigStore<String> = if (projectDir == null) {
    ConfigStore(fileName, String.serializer(), "")
} else {
    val newDir = AppPaths.dirFor(projectDir)
    val legacyFile = File(AppPaths.dataDir, fileName)
    val newFile = File(newDir, fileName)
    // Only migrate when the new file is absent, so an existing file is never overwritten.
    if (!newFile.exists() && legacyFile.exists()) {
        // A failed copy is ignored; the store is still created in the new directory.
        runCatching { newDir.mkdirs(); legacyFile.copyTo(newFile) }
    }
    ConfigStore(fileName, String.serializer(), "", newDir)
}
