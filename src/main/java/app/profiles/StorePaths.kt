package app.profiles

import java.io.File

/** The project's own files in the project directory, under the names the dialog shows. */
class StorePaths private constructor(dir: File) {
    val profiles = File(dir, "app_profiles.json")
    val paramSources = File(dir, "param_sources.json")
    val translations = File(dir, "translations.json")
    val paramProfiles = File(dir, "param_profiles.json")

    companion object {
        fun forRoot(root: String) = StorePaths(File(root))
    }
}
