package ge.devtool.app.storage

import java.io.File
import java.security.MessageDigest

/** Where this machine's own data lives; the system property `profiles.dataDir` moves it. */
object AppPaths {
    const val DATA_DIR_PROPERTY = "profiles.dataDir"

    /** Read on each access, so a test can point it at a temporary folder at any time. */
    val dataDir: File
        get() = System.getProperty(DATA_DIR_PROPERTY)?.let(::File)
            ?: File(System.getProperty("user.home"), ".devtool-profiles")

    /**
     * The folder for one project's machine-local data: the project folder's name plus a hash of its
     * full path, so that two projects never share a folder.
     */
    fun dirFor(projectDir: String): File {
        val path = File(projectDir).absoluteFile.normalize().path
        val hash = MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val name = File(path).name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "root" }
        return File(File(dataDir, "projects"), "$name-$hash")
    }
}
