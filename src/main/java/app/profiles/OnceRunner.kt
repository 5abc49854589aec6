package app.profiles

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Submits an action to [queue], ignoring further requests while one is still pending.
 * The pending flag is cleared right before the action runs, so it can be requested again.
 */
class OnceRunner(private val queue: SerialFileQueue, private val action: () -> Unit) {
    private val pending = AtomicBoolean(false)

    fun run() {
        if (!pending.compareAndSet(false, true)) return
        queue.submit {
            // The flag is cleared before the action runs, so a request made during the action
            // queues one more run. It is also cleared if the action throws.
            pending.set(false)
            action()
        }
    }
}
