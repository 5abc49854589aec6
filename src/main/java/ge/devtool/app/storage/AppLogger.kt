/*
 * Writes error lines with a timestamp and tag to standard error and appends them to app.log in the
 * data directory.
 */
package ge.devtool.app.storage

import java.io.File
import java.time.LocalDateTime

/** The app log: standard error and `app.log` in [AppPaths.dataDir]. */
object AppLogger {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        val text = "${LocalDateTime.now()} E/$tag: $message" + throwable?.let { "\n" + it.stackTraceToString() }.orEmpty()
        System.err.println(text)
        // mkdirs runs first in case the folder is missing; a failed append is dropped, while the
        // stderr line is already printed.
        runCatching { File(AppPaths.dataDir.apply { mkdirs() }, "app.log").appendText(text + "\n") }
    }
}
