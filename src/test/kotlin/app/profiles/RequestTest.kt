/*
 * Tests ProfileRunner, JsonParser and ReferenceResolver.checkReference against a local HttpServer,
 * then tests Send in RequestEditor. The server counts every hit and routes by path. /token returns
 * a fixed token, /slow returns an empty object until the third hit, /fail returns status 500, and
 * any other path echoes the method, URI, Authorization header and body. run evaluates a key with
 * staging as the active profile and fast settings. Its SecretReader returns the same value for
 * every cell and allows only example.org.
 */
package app.profiles

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import ge.devtool.app.storage.AppPaths
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Request keys: the runner against a server on 127.0.0.1, the response path, the reference check, Send in the editor. */
class RequestTest {
    @get:Rule
    val compose = createComposeRule()

    private val hits = AtomicInteger()
    /**
     * Port 0 makes the system pick a free port. base reads that port back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            // An empty body becomes null so the echo stays valid JSON, because the body is
            // inserted unquoted.
            val body = exchange.requestBody.readBytes().decodeToString().ifEmpty { "null" }
            val path = exchange.requestURI.path
            val (status, text) = when (path) {
                "/token" -> 200 to """{"data":{"token":"abc"}}"""
                "/slow" -> 200 to if (hits.get() < 3) "{}" else """{"ready":"yes"}"""
                "/fail" -> 500 to """{"error":"boom"}"""
                else -> 200 to """{"method":"${exchange.requestMethod}","uri":"${exchange.requestURI}",""" +
                    """"auth":"${exchange.requestHeaders.getFirst("Authorization")}","body":$body}"""
            }
            val bytes = text.toByteArray()
            // The length is sent from the byte count before writing. use then closes the body,
            // which ends the exchange.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val staging = Profile(name = "staging", values = mapOf("baseUrl" to base, "email" to "ann@x.io", "n" to "5"))
    private val qa = Profile(name = "qa", values = mapOf("baseUrl" to base, "email" to "qa@x.io", "n" to "6"))
    private val secrets = object : SecretReader {
        override fun get(profile: String, key: String) = "s3cret"
        override fun hosts(profile: String, key: String) = listOf("example.org")
    }
    private val fast = DefaultRunSettings(timeoutMs = 5_000, secondMs = 20)

    @After
    fun tearDown() = server.stop(0)

    /**
     * keys become AppSettings.keys, so a name listed there is read through the secrets reader.
     */
    private fun run(key: String, vararg definitions: Pair<String, KeyDefinition>, keys: List<String> = emptyList()) =
        ProfileRunner.run(listOf(staging, qa), AppSettings(keys, definitions.toMap()), secrets, staging, key, fast)

    @Test
    fun fillsPlaceholdersInUrlHeaderAndJsonBody() {
        val login = KeyDefinition(
            method = "POST", url = "@baseUrl/login?who=@email",
            headers = listOf(KeyValue("Authorization", "Bearer @profile.qa.email")),
            bodyType = ParamBodyType.Json, rawBody = """{"email": "@email", "n": "=@n", "qa": "@profile.qa.n"}""",
        )
        // @email resolves against the active profile staging, and @profile.qa.email against qa. In
        // the JSON body "=@n" becomes the number 5, while "@profile.qa.n" stays the string "6".
        val result = run("login", "login" to login)
        assertNull(result.error)
        val body = result.body!!
        assertEquals("POST", JsonParser.extract(body, "method"))
        assertEquals("/login?who=ann@x.io", JsonParser.extract(body, "uri"))
        assertEquals("Bearer qa@x.io", JsonParser.extract(body, "auth"))
        assertEquals("""{"email":"ann@x.io","n":5,"qa":"6"}""", JsonParser.extract(body, "body"))
    }

    @Test
    fun runsTheRequestsItUsesFirst() {
        val token = KeyDefinition(url = "@baseUrl/token", fieldPath = "data.token")
        val me = KeyDefinition(url = "@baseUrl/me", headers = listOf(KeyValue("Authorization", "Bearer @token")), fieldPath = "auth")
        // me uses @token, so token runs first. The attempt labels come out token then me, and the
        // value is the echoed header "Bearer abc".
        val result = run("me", "me" to me, "token" to token)
        assertEquals(listOf("token", "me"), result.attempts.map { it.label })
        assertEquals("Bearer abc", result.value)
    }

    @Test
    fun retriesUntilFound() {
        // Hits 1 and 2 lack the ready field and hit 3 has it, so there are three finished
        // attempts, each with status 200.
        val ready = KeyDefinition(url = "@baseUrl/slow", fieldPath = "ready", retry = RetryConfig(ParamRetryMode.UntilFound, count = 1, delay = 20))
        val result = run("ready", "ready" to ready)
        assertEquals("yes", result.value)
        assertEquals(3, result.attempts.size)
        assertTrue(result.attempts.all { it.isFinished && it.outcome.status == 200 })
    }

    @Test
    fun refusesASecretTowardAHostNotListedAndReportsAFailingStatus() {
        val leak = KeyDefinition(url = "@baseUrl/echo", headers = listOf(KeyValue("Authorization", "@pw")))
        val refused = run("leak", "leak" to leak, keys = listOf("pw"))
        assertTrue(refused.error!!, refused.error!!.contains("example.org"))
        assertEquals(0, hits.get())

        // A 500 becomes the error "Status 500" after one attempt, which is marked as not
        // succeeded.
        val failed = run("fail", "fail" to KeyDefinition(url = "@baseUrl/fail", fieldPath = "error"))
        assertEquals("Status 500", failed.error)
        assertEquals(500, failed.attempts.single().outcome.status)
        assertFalse(failed.attempts.single().outcome.succeeded)
    }

    @Test
    fun extractsThroughObjectsAndArrays() {
        // Path segments are object keys or array indexes. A non-scalar result comes back as
        // compact JSON. An index past the end and a JSON null both give null, and an empty path
        // returns the whole document.
        val json = """{"data":{"items":[{"id":1},{"id":"x","tags":["a","b"]}]},"none":null}"""
        assertEquals("x", JsonParser.extract(json, "data.items.1.id"))
        assertEquals("b", JsonParser.extract(json, "data.items.1.tags.1"))
        assertEquals("""{"id":1}""", JsonParser.extract(json, "data.items.0"))
        assertNull(JsonParser.extract(json, "data.items.2"))
        assertNull(JsonParser.extract(json, "none"))
        assertEquals(json, JsonParser.extract(json, ""))
    }

    @Test
    fun checksReferences() {
        // Checks key b. The loop message traces b → a → b because a's URL uses @b. A profile
        // reference to an existing profile and key passes, giving null.
        val sources = AppSettings(definitions = mapOf("a" to KeyDefinition(url = "@baseUrl/@b"), "b" to KeyDefinition(url = "@baseUrl")))
        fun check(url: String) = ReferenceResolver.checkReference("b", KeyDefinition(url = url), listOf(staging, qa), sources)
        assertTrue(check("@nokey/x")!!.contains("@nokey isn't a key"))
        assertTrue(check("@profile.prod.baseUrl")!!.contains("no profile \"prod\""))
        assertEquals("@b \u2192 @a \u2192 @b is a loop: a request can't use itself.", check("@a"))
        assertNull(check("@profile.qa.baseUrl/@email"))
    }

    @Test
    fun sendsAndTakesAField() {
        // The view model is built with explicit stores after the data-folder property is set.
        // token is made a request key, and a valid definition saves with a null result. The editor
        // state writes edits back through the same save call.
        val project = Files.createTempDirectory("request-project").toFile()
        val data = Files.createTempDirectory("request-data").toFile()
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, data.path)
        val vm = ParamProfileViewModel(
            TestCaseStore(project.path), createConfigStore(project.path, "selected_param_profile_id.json"),
            Dispatchers.Default, Dispatchers.IO, AppSettingsStore(project.path), project.path,
        )
        try {
            val profile = vm.addProfile("staging", mapOf("baseUrl" to base))
            vm.setSourceState("token", CellStatus.REQUEST)
            val definition = KeyDefinition(url = "@baseUrl/token")
            assertNull(vm.saveRequestDefinition("token", definition))
            val state = KeyEditorState("token", definition) { vm.saveRequestDefinition("token", it) }
            compose.setContent { RequestEditor(state, PanelState(), listOf(profile), profile, vm, ContentHost()) }

            compose.onNodeWithText("Send").performClick()
            val line = "\"token\": \"abc\""
            // Waits up to 5 seconds for the response line. Clicking it sets the field path to that
            // line's path, data.token, both in the editor state and in the view model's saved
            // sources.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(line, substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(line, substring = true).performClick()
            compose.waitForIdle()
            assertEquals("data.token", state.definition.fieldPath)
            assertEquals("data.token", vm.sources.value.definitions["token"]?.fieldPath)
            compose.onNodeWithText("@token = abc").assertExists()
        } finally {
            vm.close()
            System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
            project.deleteRecursively()
            data.deleteRecursively()
        }
    }
}
