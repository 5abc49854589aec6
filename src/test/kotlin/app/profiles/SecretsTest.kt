/*
 * Tests secret storage through ParamProfileViewModel. Each model is built with explicit stores, a
 * SecretFile (the default or a stub), and an environment lookup backed by a map the tests fill.
 * setUp adds staging and qa and makes token a LOCAL key. Secret changes go through a save queue,
 * so tests poll secretCells with await instead of reading right after a call. Every model built is
 * recorded and closed in tearDown before both folders are deleted.
 */
package app.profiles

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Secret keys through the view model, on a temporary data folder apart from the project folder. */
class SecretsTest {
    private val data = Files.createTempDirectory("secrets-data").toFile()
    private val project = Files.createTempDirectory("secrets-project").toFile()
    /**
     * Read by envLookup. Tests add entries under the names from SecretReader.secretVariable and
     * hostsVariable.
     */
    private val env = HashMap<String, String>()
    private val models = mutableListOf<ParamProfileViewModel>()
    private lateinit var vm: ParamProfileViewModel
    private lateinit var staging: Profile
    private lateinit var qa: Profile

    @Before
    fun setUp() {
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, data.path)
        vm = newModel()
        staging = vm.addProfile("staging")
        qa = vm.addProfile("qa")
        // LOCAL makes token a secret key for both profiles.
        vm.setSourceState("token", CellStatus.LOCAL)
    }

    @After
    fun tearDown() {
        models.forEach { it.close() }
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
        data.deleteRecursively()
        project.deleteRecursively()
    }

    private fun newModel(file: SecretFile = DefaultSecretFile) = ParamProfileViewModel(
        TestCaseStore(project.path),
        createConfigStore(project.path, "selected_param_profile_id.json"),
        Dispatchers.Default,
        Dispatchers.IO,
        AppSettingsStore(project.path),
        project.path,
        file,
        envLookup = { env[it] },
    ).also { models += it }

    /** Waits for the serial save queue to bring the cells to [done]. */
    private fun await(model: ParamProfileViewModel = vm, done: (SecretCells) -> Boolean): SecretCells {
        // Polls every 20 ms against a 5-second deadline. On timeout it fails with the current
        // cells in the message.
        val end = System.currentTimeMillis() + 5000
        while (!done(model.secretCells.value)) {
            assertTrue("timed out at ${model.secretCells.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return model.secretCells.value
    }

    @Test
    fun setReadBackAndClear() {
        vm.saveSecret("staging", "token", "s3cret-value")
        val cells = await { ("staging" to "token") in it.set }
        assertTrue(cells.notSaved.isEmpty())
        assertFalse(("qa" to "token") in cells.set)
        assertEquals("s3cret-value", vm.secrets.get("staging", "token"))

        // A new view model on the same folders reads it back as set.
        val again = newModel()
        await(again) { ("staging" to "token") in it.set }
        assertEquals("s3cret-value", again.secrets.get("staging", "token"))

        // Never in the project's files.
        val projectFiles = project.walk().filter(File::isFile).toList()
        // Makes sure the project folder holds files, so the check that follows cannot pass on an
        // empty folder.
        assertTrue(projectFiles.isNotEmpty())
        projectFiles.forEach { assertFalse(it.path, it.readText().contains("s3cret-value")) }

        // Clearing removes the cell from set, and get then returns null.
        vm.clearSecret("staging", "token")
        await { ("staging" to "token") !in it.set }
        assertNull(vm.secrets.get("staging", "token"))
    }

    @Test
    fun valueThatDidNotSaveIsMarked() {
        // write discards the value and read returns null, so the saved value never reads back and
        // the cell must land in notSaved.
        val failing = object : SecretFile {
            override fun read(id: String): String? = null
            override fun write(id: String, value: String?) = Unit
        }
        val model = newModel(failing)
        model.addProfile("dev")
        model.setSourceState("pin", CellStatus.LOCAL)
        model.saveSecret("dev", "pin", "lost")
        await(model) { ("dev" to "pin") in it.notSaved }
    }

    @Test
    fun hostsSavedAndRefused() {
        assertNull(vm.secretCells.value.hosts["staging" to "token"])
        // check accepts a comma-separated host list and rejects bad_host. hostError returns a
        // message for a full URL.
        assertNull(SecretReader.check("api.example.com, auth.example.com"))
        assertNotNull(SecretReader.hostError("https://api.example.com/x"))
        assertNotNull(SecretReader.check("bad_host"))

        // The host text is trimmed before it is stored.
        vm.setSecretHosts("staging", "token", " api.example.com ")
        await { it.hosts["staging" to "token"] == "api.example.com" }
        // A refused text is not saved; the secret set after it shows that the queue got past it.
        vm.setSecretHosts("staging", "token", "bad_host")
        vm.saveSecret("staging", "token", "v")
        val cells = await { ("staging" to "token") in it.set }
        // The refused text left the earlier host in place.
        assertEquals("api.example.com", cells.hosts["staging" to "token"])
        assertEquals(listOf("api.example.com"), vm.secrets.hosts("staging", "token"))
    }

    @Test
    fun environmentWins() {
        // For profile qa and key token the variable name is SECRET_QA__TOKEN.
        assertEquals("SECRET_QA__TOKEN", SecretReader.secretVariable("qa", "token"))
        env[SecretReader.secretVariable("qa", "token")] = "from-env"
        env[SecretReader.hostsVariable("qa", "token")] = "env.example.com"
        // With both variables present, get and hosts return the environment values instead of the
        // stored ones. Only the qa cell is marked as coming from the environment.
        vm.saveSecret("qa", "token", "stored")
        val cells = await { ("qa" to "token") in it.set }
        assertTrue(("qa" to "token") in cells.fromEnvironment)
        assertTrue(("qa" to "token") in cells.hostsFromEnvironment)
        assertFalse(("staging" to "token") in cells.fromEnvironment)
        assertEquals("from-env", vm.secrets.get("qa", "token"))
        assertEquals(listOf("env.example.com"), vm.secrets.hosts("qa", "token"))
    }

    @Test
    fun renameMovesAndDeleteRemoves() {
        vm.saveSecret("staging", "token", "one")
        vm.setSecretHosts("staging", "token", "api.example.com")
        vm.saveSecret("qa", "token", "two")
        await { ("qa" to "token") in it.set }

        // Renaming the profile moves its secret and hosts to prod, and the old name reads null.
        vm.renameProfile(staging.id, "prod")
        val cells = await { ("prod" to "token") in it.set }
        assertEquals("api.example.com", cells.hosts["prod" to "token"])
        assertEquals("one", vm.secrets.get("prod", "token"))
        assertNull(vm.secrets.get("staging", "token"))

        // Renaming the key moves the value and hosts under apiKey.
        vm.renameSource("token", "apiKey")
        await { ("prod" to "apiKey") in it.set }
        assertEquals(listOf("api.example.com"), vm.secrets.hosts("prod", "apiKey"))
        assertNull(vm.secrets.get("prod", "token"))

        // Removing qa deletes its secret as well as its cell.
        vm.removeProfile(qa.id)
        await { ("qa" to "apiKey") !in it.set && vm.secrets.get("qa", "apiKey") == null }

        // Another kind drops the secrets and hosts.
        vm.setSourceState("apiKey", CellStatus.PROFILE)
        await { it.set.isEmpty() && vm.secrets.get("prod", "apiKey") == null }
        await { vm.secrets.hosts("prod", "apiKey").isEmpty() }
    }
}
