/*
 * Sends one request key's HTTP request, fills its references to profile values, secrets and other
 * request keys, and reads a value from the response. run makes a fresh Run, which holds the
 * attempt list, a cache of request values keyed by profile name and key, and the set of pairs
 * being sent. send calls build, and build fills every reference through lookup. For a request key,
 * lookup calls back into send through requestValue, so nested requests are sent while the outer
 * request is still being built. Each exchange reports its attempt at the start and again at the
 * end, and send retries it as the key's retry mode directs until it is done or the deadline
 * passes.
 */
package app.profiles

import java.io.IOException
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import kotlinx.serialization.json.JsonPrimitive

/** Timing of a run. */
interface RunSettings {
    /** How long one request may take. */
    val timeoutMs: Long

    /** How long a second of the retry settings lasts (tests make it shorter). */
    val secondMs: Long
}

/**
 * Defaults are 30 000 ms per request and a real 1 000 ms second.
 */
class DefaultRunSettings(override val timeoutMs: Long = 30_000, override val secondMs: Long = 1_000) : RunSettings

/** One request that a run made, or is making. [index] counts from 0 per key; [label] is the key. */
data class RunAttempt(
    val index: Int,
    val label: String,
    val method: String,
    val url: String,
    val outcome: Outcome,
    val isFinished: Boolean,
    val note: String? = null,
) {
    /** [status] is the HTTP status, -1 when no response came; [error] says why the attempt failed. */
    data class Outcome(val status: Int, val succeeded: Boolean, val durationMs: Long, val error: String? = null)
}

/** What Send gives: the attempts, the last response body, the error that stopped the run, and the key's value. */
data class RunResult(val attempts: List<RunAttempt>, val body: String?, val error: String?, val value: String?)

/** Sends a request key's request, running the request keys it uses first. */
object ProfileRunner {
    /**
     * lookup reads group 1 as the profile name and group 2 or 3 as the key, so these group numbers
     * depend on the order in which the two patterns are joined here.
     */
    private val reference = Regex(PlaceholderSyntax.profileReference.pattern + "|" + PlaceholderSyntax.keyReference.pattern)

    /** `"=@key"` (sent as the bare value) or `@key` (inside a JSON string). */
    private val jsonReference = Regex("\"=(?:${reference.pattern})\"|${reference.pattern}")

    /**
     * Sends [key]'s request with [target]'s values. `@key` takes [target]'s value, `@profile.NAME.key`
     * the named profile's; a secret goes only to its hosts; a request key is sent first and gives its value.
     */
    fun run(
        profiles: List<Profile>,
        sources: AppSettings,
        secrets: SecretReader,
        target: Profile,
        key: String,
        settings: RunSettings,
        onAttempt: (RunAttempt) -> Unit = {},
    ): RunResult {
        // A new Run per call, so cached values and loop tracking never carry over from one Send to
        // the next.
        val run = Run(profiles, sources, secrets, settings, onAttempt)
        val sent = run.send(target, key)
        // toList hands out a copy of the run's list rather than the mutable list itself.
        return RunResult(run.attempts.toList(), sent.body, sent.error, sent.value)
    }

    /**
     * build and lookup throw this with a message for the user; send and requestValue turn that
     * message into an error result.
     */
    private class Failure(message: String) : Exception(message)

    private class Sent(val body: String?, val error: String?, val value: String?)

    private class Run(
        val profiles: List<Profile>,
        val sources: AppSettings,
        val secrets: SecretReader,
        val settings: RunSettings,
        val onAttempt: (RunAttempt) -> Unit,
    ) {
        val attempts = mutableListOf<RunAttempt>()
        /**
         * Within one run, a request key is sent once per profile, and later references to it read
         * the value from here.
         */
        private val values = HashMap<Pair<String, String>, String>()
        /**
         * Holds the pairs whose send is in progress, so a reference chain that comes back to one
         * of them is caught.
         */
        private val running = HashSet<Pair<String, String>>()

        fun send(profile: Profile, key: String): Sent {
            // A key with no definition gives an error result and makes no attempt.
            val definition = sources.definitions[key] ?: return Sent(null, "@$key is not a request.", null)
            // add returns false for a pair already in progress. For example, A uses @B and B uses
            // @A: sending A sends B, which tries A again and stops here.
            if (!running.add(profile.name to key)) return Sent(null, "@$key is a loop: a request can't use itself.", null)
            try {
                // A failed build ends the send with its message and makes no attempt; the finally
                // below still frees the pair.
                val request = try {
                    build(profile, definition)
                } catch (e: Failure) {
                    return Sent(null, e.message, null)
                }
                val retry = definition.retry
                // For example, delay 10 with secondMs 1000 sets the deadline 10 000 ms from now.
                val deadline = System.currentTimeMillis() + retry.delay * settings.secondMs
                var index = 0
                while (true) {
                    // index++ numbers this key's attempts 0, 1, 2 and so on.
                    val (body, error, value) = exchange(request, key, index++, definition)
                    // Off stops after one attempt, UntilFound stops once a value was extracted,
                    // and UntilEquals stops once the value equals retry.text.
                    val done = when (retry.mode) {
                        ParamRetryMode.Off -> true
                        ParamRetryMode.UntilFound -> value != null
                        ParamRetryMode.UntilEquals -> value == retry.text
                    }
                    if (done) return Sent(body, error, value)
                    val pause = retry.count * settings.secondMs
                    // The check comes before sleeping. With instant responses, count 3 and delay
                    // 10 make attempts at about 0, 3, 6 and 9 s; after the last one, 9 + 3 > 10
                    // stops the run.
                    if (System.currentTimeMillis() + pause > deadline) {
                        val wanted = if (retry.mode == ParamRetryMode.UntilFound) "found" else "\"${retry.text}\""
                        // An HTTP error from the last attempt is kept; only without one is the
                        // time-out message used.
                        return Sent(body, error ?: "Not $wanted within ${retry.delay} s.", value)
                    }
                    Thread.sleep(pause)
                }
            } finally {
                // Runs on every exit, returns and exceptions alike, so a key can be sent again
                // later in the same run.
                running.remove(profile.name to key)
            }
        }

        /** One attempt: reported as it starts and as it ends; gives the body, the error and the value. */
        private fun exchange(request: HttpRequest, key: String, index: Int, definition: KeyDefinition): Triple<String?, String?, String?> {
            // The start report carries a placeholder outcome (status 0, success, 0 ms) and
            // isFinished false.
            val started = RunAttempt(index, key, definition.method, request.uri().toString(), RunAttempt.Outcome(0, true, 0), false)
            report(started)
            val start = System.currentTimeMillis()
            // Stays -1 when send throws, so no status is recorded.
            var status = -1
            val (body, error) = try {
                val response = (if (definition.insecureTls) insecureClient else client).send(request, HttpResponse.BodyHandlers.ofString())
                status = response.statusCode()
                // A status outside 2xx keeps the body but sets an error such as "Status 404", and
                // no value is then extracted.
                response.body() to if (status in 200..299) null else "Status $status"
            } catch (e: IOException) {
                // Only IOException is caught here; when it has no message, the class name is used
                // instead.
                null to (e.message ?: e.javaClass.simpleName)
            }
            val value = body?.takeIf { error == null }?.let { JsonParser.extract(it, definition.fieldPath) }
            val note = when {
                value == null -> null
                // With UntilEquals, a value that does not match yet is noted as such, not as
                // found.
                definition.retry.mode == ParamRetryMode.UntilEquals && value != definition.retry.text -> "not \"${definition.retry.text}\" yet"
                else -> "found"
            }
            val outcome = RunAttempt.Outcome(status, error == null, System.currentTimeMillis() - start, error)
            // Copying started keeps the same label and index, so report replaces the unfinished
            // entry.
            report(started.copy(outcome = outcome, isFinished = true, note = note))
            return Triple(body, error, value)
        }

        private fun report(attempt: RunAttempt) {
            // Looks for the unfinished entry with the same label and index; if there is none, the
            // attempt is appended.
            val at = attempts.indexOfFirst { it.label == attempt.label && it.index == attempt.index && !it.isFinished }
            if (at >= 0) attempts[at] = attempt else attempts += attempt
            onAttempt(attempt)
        }

        /** The request with every reference filled; secrets are checked against the URL's host. */
        private fun build(profile: Profile, definition: KeyDefinition): HttpRequest {
            // Collects (profile name, key) pairs for every secret that is filled in, for the host
            // check below.
            val used = mutableListOf<Pair<String, String>>()
            // Filling can send nested request keys, so those requests go out while this one is
            // still being built.
            val fill = { text: String -> reference.replace(text) { lookup(it, profile, used) } }
            val url = fill(definition.url)
            val uri = try {
                // Only http or https with a host passes; a parse error also ends as null and then
                // as Failure.
                URI(url).takeIf { it.scheme in listOf("http", "https") && it.host != null }
            } catch (e: Exception) {
                null
            } ?: throw Failure("Not a URL: $url")
            val builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(settings.timeoutMs))
            try {
                // Headers with a blank name are skipped; both the name and the value are filled.
                definition.headers.filter { it.key.isNotBlank() }.forEach { builder.header(fill(it.key), fill(it.value)) }
            } catch (e: IllegalArgumentException) {
                // builder.header throws IllegalArgumentException for a name or value it refuses;
                // that message becomes the Failure.
                throw Failure(e.message ?: "A header can't be sent.")
            }
            // Checks the header names as written, before filling, so a default Content-Type is
            // added only when none is listed.
            val hasType = definition.headers.any { it.key.equals("Content-Type", ignoreCase = true) }
            val body = when (definition.bodyType) {
                ParamBodyType.None -> null
                ParamBodyType.Json -> {
                    if (!hasType) builder.header("Content-Type", "application/json")
                    // JSON bodies use jsonReference, so filled values are escaped by fillJson.
                    jsonReference.replace(definition.rawBody) { fillJson(it, profile, used) }
                }
                ParamBodyType.Form -> {
                    if (!hasType) builder.header("Content-Type", "application/x-www-form-urlencoded")
                    // For example, fields a=1 and b="x y" become a=1&b=x+y.
                    definition.fields.filter { it.key.isNotBlank() }.joinToString("&") {
                        URLEncoder.encode(fill(it.key), Charsets.UTF_8) + "=" + URLEncoder.encode(fill(it.value), Charsets.UTF_8)
                    }
                }
            }
            val host = uri.host.lowercase()
            // This runs after every part is filled, so a secret used in the URL, a header or the
            // body must list this lowercased host.
            used.distinct().forEach { (owner, key) ->
                val hosts = secrets.hosts(owner, key)
                if (host !in hosts) {
                    throw Failure("@$key is a secret: it goes only to ${hosts.joinToString().ifEmpty { "the hosts set for it" }}, not to $host.")
                }
            }
            // With no body, noBody is used.
            val publisher = body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()
            return builder.method(definition.method, publisher).build()
        }

        private fun fillJson(match: MatchResult, profile: Profile, used: MutableList<Pair<String, String>>): String {
            // !! holds because both alternatives of jsonReference contain reference.
            val value = lookup(reference.find(match.value)!!, profile, used)
            // The "=@key" form replaces the whole quoted string with the raw value, so "=@count"
            // with value 5 becomes 5.
            if (match.value.startsWith("\"=")) return value
            val quoted = JsonPrimitive(value).toString()
            // Otherwise the value is written as a JSON string and its outer quotes are cut off, so
            // a"b is inserted as a\"b.
            return quoted.substring(1, quoted.length - 1)
        }

        /** The value of a reference; a request key is sent first; a secret joins [used]. */
        private fun lookup(match: MatchResult, from: Profile, used: MutableList<Pair<String, String>>): String {
            val profileName = match.groups[1]?.value
            val key = match.groups[2]?.value ?: match.groupValues[3]
            // With no profile name, the reference reads from the profile being sent.
            val profile = if (profileName == null) from else {
                profiles.firstOrNull { it.name == profileName } ?: throw Failure("There is no profile \"$profileName\".")
            }
            return when (sources.statusOf(key)) {
                CellStatus.REQUEST -> values[profile.name to key] ?: requestValue(profile, key)
                CellStatus.LOCAL -> {
                    // The pair is recorded before the read, even when the secret is missing and
                    // Failure follows.
                    used += profile.name to key
                    secrets.get(profile.name, key) ?: throw Failure("@$key has no secret in ${profile.name}.")
                }
                CellStatus.PROFILE -> profile.values[key] ?: throw Failure("@$key has no value in ${profile.name}.")
            }
        }

        private fun requestValue(profile: Profile, key: String): String {
            val sent = send(profile, key)
            // The key is put in front of a nested error, e.g. "@token: Status 500".
            sent.error?.let { throw Failure("@$key: $it") }
            val value = sent.value ?: throw Failure("@$key: its field isn't in the response.")
            // Only successful values are cached; a failure is retried the next time the key is
            // referenced.
            values[profile.name to key] = value
            return value
        }
    }

    /**
     * Created on first use and shared by every run; it follows normal redirects.
     */
    private val client by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

    /** Trusts any certificate (Insecure TLS: test servers only). */
    private val insecureClient by lazy {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }).build()
    }

    /** Accepts every certificate and host name. */
    private object TrustAll : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) = Unit
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
