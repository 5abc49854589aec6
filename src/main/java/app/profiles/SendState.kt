package app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The Send state of a request key: the profile chosen in [profileId], the run in progress, its attempts and result. */
class SendState(profileId: String? = null) {
    var profileId by mutableStateOf(profileId)

    var isLoading by mutableStateOf(false)
        private set

    /** The attempts so far, updated as each one starts and ends. */
    var attempts by mutableStateOf(emptyList<RunAttempt>())
        private set

    var result by mutableStateOf<RunResult?>(null)
        private set

    private var job: Job? = null

    /** Runs [run] with the chosen profile in [scope]; the attempts it reports show as they come. */
    fun send(scope: CoroutineScope, run: suspend (String?, (RunAttempt) -> Unit) -> RunResult) {
        job?.cancel()
        attempts = emptyList()
        result = null
        isLoading = true
        job = scope.launch {
            val outcome = run(profileId) { attempt -> scope.launch { show(attempt) } }
            attempts = outcome.attempts
            result = outcome
            isLoading = false
        }
    }

    /** Drops the run and its result; the chosen profile stays. */
    fun reset() {
        job?.cancel()
        job = null
        attempts = emptyList()
        result = null
        isLoading = false
    }

    private fun show(attempt: RunAttempt) {
        if (!isLoading) return
        val at = attempts.indexOfFirst { it.label == attempt.label && it.index == attempt.index }
        attempts = if (at >= 0) attempts.toMutableList().also { it[at] = attempt } else attempts + attempt
    }
}
