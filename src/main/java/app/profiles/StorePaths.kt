package app.profiles

import java.io.File

/** The project's own files, in the `.devtool` folder of the project directory. */
class StorePaths private constructor(dir: File) {
    val profiles = File(dir, "apps.json")
    val settings = File(dir, "param_sources.json")
    val suiteConfig = File(dir, "translations.json")
    val tests = File(dir, "param_profiles.json")

    companion object {
        fun forRoot(root: String) = StorePaths(File(root, ".devtool"))
    }
}
