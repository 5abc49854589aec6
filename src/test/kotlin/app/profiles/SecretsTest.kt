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
        vm.setSourceState("token", CellStatus.LOCAL)
    }

    @After
    fun tearDown() {
        models.forEach { it.close() }
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
        data.deleteRecursively()
        project.deleteRecursively()
    }

    private fun newModel(file: TranslationFile = DefaultTranslationFile) = ParamProfileViewModel(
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
        val end = System.currentTimeMillis() + 5000
        while (!done(model.sessionState.value)) {
            assertTrue("timed out at ${model.sessionState.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return model.sessionState.value
    }

    @Test
    fun setReadBackAndClear() {
        vm.saveNonEmptyParam("staging", "token", "s3cret-value")
        val cells = await { ("staging" to "token") in it.set }
        assertTrue(cells.notSaved.isEmpty())
        assertFalse(("qa" to "token") in cells.set)
        assertEquals("s3cret-value", vm.runnerState.get("staging", "token"))

        // A new view model on the same folders reads it back as set.
        val again = newModel()
        await(again) { ("staging" to "token") in it.set }
        assertEquals("s3cret-value", again.runnerState.get("staging", "token"))

        // Never in the project's files.
        val projectFiles = project.walk().filter(File::isFile).toList()
        assertTrue(projectFiles.isNotEmpty())
        projectFiles.forEach { assertFalse(it.path, it.readText().contains("s3cret-value")) }

        vm.clearParam("staging", "token")
        await { ("staging" to "token") !in it.set }
        assertNull(vm.runnerState.get("staging", "token"))
    }

    @Test
    fun valueThatDidNotSaveIsMarked() {
        val failing = object : TranslationFile {
            override fun translate(id: String): String? = null
            override fun write(id: String, value: String?) = Unit
        }
        val model = newModel(failing)
        model.addProfile("dev")
        model.setSourceState("pin", CellStatus.LOCAL)
        model.saveNonEmptyParam("dev", "pin", "lost")
        await(model) { ("dev" to "pin") in it.notSaved }
    }

    @Test
    fun hostsSavedAndRefused() {
        assertNull(vm.sessionState.value.hosts["staging" to "token"])
        assertNull(ValidatorCompanion.check("api.example.com, auth.example.com"))
        assertNotNull(ValidatorCompanion.hostError("https://api.example.com/x"))
        assertNotNull(ValidatorCompanion.check("bad_host"))

        vm.setProfileParam("staging", "token", " api.example.com ")
        await { it.hosts["staging" to "token"] == "api.example.com" }
        // A refused text is not saved; the secret set after it shows that the queue got past it.
        vm.setProfileParam("staging", "token", "bad_host")
        vm.saveNonEmptyParam("staging", "token", "v")
        val cells = await { ("staging" to "token") in it.set }
        assertEquals("api.example.com", cells.hosts["staging" to "token"])
        assertEquals(listOf("api.example.com"), vm.runnerState.hosts("staging", "token"))
    }

    @Test
    fun environmentWins() {
        assertEquals("SECRET_QA__TOKEN", ValidatorCompanion.paramLabel("qa", "token"))
        env[ValidatorCompanion.paramLabel("qa", "token")] = "from-env"
        env[ValidatorCompanion.hostLabel("qa", "token")] = "env.example.com"
        vm.saveNonEmptyParam("qa", "token", "stored")
        val cells = await { ("qa" to "token") in it.set }
        assertTrue(("qa" to "token") in cells.fromEnvironment)
        assertTrue(("qa" to "token") in cells.hostsFromEnvironment)
        assertFalse(("staging" to "token") in cells.fromEnvironment)
        assertEquals("from-env", vm.runnerState.get("qa", "token"))
        assertEquals(listOf("env.example.com"), vm.runnerState.hosts("qa", "token"))
    }

    @Test
    fun renameMovesAndDeleteRemoves() {
        vm.saveNonEmptyParam("staging", "token", "one")
        vm.setProfileParam("staging", "token", "api.example.com")
        vm.saveNonEmptyParam("qa", "token", "two")
        await { ("qa" to "token") in it.set }

        vm.renameProfile(staging.id, "prod")
        val cells = await { ("prod" to "token") in it.set }
        assertEquals("api.example.com", cells.hosts["prod" to "token"])
        assertEquals("one", vm.runnerState.get("prod", "token"))
        assertNull(vm.runnerState.get("staging", "token"))

        vm.renameSource("token", "apiKey")
        await { ("prod" to "apiKey") in it.set }
        assertEquals(listOf("api.example.com"), vm.runnerState.hosts("prod", "apiKey"))
        assertNull(vm.runnerState.get("prod", "token"))

        vm.removeProfile(qa.id)
        await { ("qa" to "apiKey") !in it.set && vm.runnerState.get("qa", "apiKey") == null }

        // Another kind drops the secrets and hosts.
        vm.setSourceState("apiKey", CellStatus.PROFILE)
        await { it.set.isEmpty() && vm.runnerState.get("prod", "apiKey") == null }
        await { vm.runnerState.hosts("prod", "apiKey").isEmpty() }
    }
}
