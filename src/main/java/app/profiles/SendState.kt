package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The Send state of a request key: the profile chosen in [query], the run in progress, its attempts and result. */
class SearchViewModel(query: String? = null) {
    var query by mutableStateOf(query)

    var isLoading by mutableStateOf(false)
        private set

    /** The attempts so far, updated as each one starts and ends. */
    var items by mutableStateOf(emptyList<RunAttempt>())
        private set

    var result by mutableStateOf<RunResult?>(null)
        private set

    private var job: Job? = null

    /** Runs [send] with the chosen profile in [scope]; the attempts it reports show as they come. */
    fun search(scope: CoroutineScope, send: suspend (String?, (RunAttempt) -> Unit) -> RunResult) {
        job?.cancel()
        items = emptyList()
        result = null
        isLoading = true
        job = scope.launch {
            val outcome = send(query) { attempt -> scope.launch { show(attempt) } }
            items = outcome.attempts
            result = outcome
            isLoading = false
        }
    }

    /** Drops the run and its result; the chosen profile stays. */
    fun reset() {
        job?.cancel()
        job = null
        items = emptyList()
        result = null
        isLoading = false
    }

    private fun show(attempt: RunAttempt) {
        if (!isLoading) return
        val at = items.indexOfFirst { it.label == attempt.label && it.index == attempt.index }
        items = if (at >= 0) items.toMutableList().also { it[at] = attempt } else items + attempt
    }
}
