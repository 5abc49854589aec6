package app.profiles

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Submits an action to [runner], ignoring further requests while one is still pending.
 * The pending flag is cleared right before the action runs, so it can be requested again.
 */
class OnceRunner(private val runner: SerialFileQueue, private val action: () -> Unit) {
    private val running = AtomicBoolean(false)

    fun run() {
        if (!running.compareAndSet(false, true)) return
        runner.submit {
            // The flag is cleared before the action runs, so a request made during the action
            // queues one more run. It is also cleared if the action throws.
            running.set(false)
            action()
        }
    }
}
