/*
 * Opens the Profiles window on one project directory, backed by three stores built from that path.
 * When a device serial is set, the dialog also gets a title and an uninstall callback. The
 * window's close button and the dialog's dismiss both run finish, which closes every store before
 * exiting.
 */
package app.profiles

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import kotlin.concurrent.thread

/**
 * Opens the Profiles dialog on the project directory given as the first argument, else the
 * current directory. With ANDROID_SERIAL set, Deep uninstall runs adb on that device.
 */
fun main(args: Array<String>) {
    // "." resolves against the working directory, so the stores always get an absolute path.
    val directory = File(args.firstOrNull() ?: ".").absolutePath
    val profiles = ProfileSelector(directory)
    val params = ParamProfileViewModel(directory)
    val items = ItemStore(directory)
    // A blank ANDROID_SERIAL counts as unset, which leaves both the title and onSelect null.
    val serial = System.getenv("ANDROID_SERIAL")?.takeIf { it.isNotBlank() }
    val uninstall = serial?.let { device ->
        { packageName: String ->
            thread { ProcessBuilder("adb", "-s", device, "uninstall", packageName).inheritIO().start().waitFor() }
            // Makes the lambda return Unit instead of the Thread. adb runs on its own thread, so
            // the caller never waits, and the exit code is not read.
            Unit
        }
    }
    application {
        val finish = {
            profiles.close()
            params.close()
            items.close()
            exitApplication()
        }
        Window(
            onCloseRequest = finish,
            state = rememberWindowState(size = DpSize(1200.dp, 860.dp)),
            title = "Profiles",
        ) {
            showProfilesDialog(
                profiles, params, items,
                onDismiss = finish,
                title = serial?.let { "Android device $it" },
                onSelect = uninstall,
            )
        }
    }
}
