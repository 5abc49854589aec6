package app.profiles

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Runs file tasks strictly one after another on a single worker coroutine.
 * The channel buffers submitted tasks and the worker drains them in FIFO order;
 * a task that throws is logged and the worker goes on with the next one.
 */
class SerialFileQueue(dispatcher: CoroutineDispatcher) {
    private val queue = Channel<() -> Unit>(Channel.UNLIMITED)
    private val scope = supervisedScope(dispatcher)

    private val job = scope.launch {
        for (task in queue) {
            try {
                task()
            } catch (e: Exception) {
                AppLogger.e("SerialIo", "A file task failed", e)
            }
        }
    }

    fun submit(task: () -> Unit) {
        // With an unlimited buffer this never suspends; after close() the send fails and the task
        // is dropped without running.
        queue.trySend(task)
    }

    /** Stops accepting tasks; once the queued ones have run, the scope is cancelled. */
    fun close() {
        queue.close()
        // The worker's loop ends only once the closed channel is drained, so queued tasks finish
        // before the scope is cancelled.
        job.invokeOnCompletion { scope.cancel() }
    }

    private companion object
}
