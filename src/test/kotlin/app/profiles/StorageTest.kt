/*
 * Tests that profile, parameter and translation stores persist across restarts, using a temporary
 * data directory and project folder for each test. Before each test the data-dir system property
 * is pointed at the temporary folder, and afterwards it is restored, so AppPaths.dataDir resolves
 * inside that folder. Saves and derived flows settle on background threads, so the tests close the
 * stores and then poll with waitUntil before asserting. Further tests cover createConfigStore
 * copying a legacy file and SerialFileQueue keeping order when a task throws.
 */
package app.profiles

import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Holds the property's value from before the test, or null when it was unset, so
     * restoreDataDir can put back exactly that state.
     */
    private var previousDataDir: String? = null
    private lateinit var project: String

    @Before
    fun moveDataDir() {
        previousDataDir = System.getProperty(AppPaths.DATA_DIR_PROPERTY)
        // Both folders sit under the TemporaryFolder rule, so JUnit deletes them after each test.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, tmp.newFolder("data").path)
        project = tmp.newFolder("project").path
    }

    @After
    fun restoreDataDir() {
        // If a value was saved, it is set back. setProperty then returns the temporary path, which
        // is non-null, so the elvis branch runs only when the property had no value before the
        // test.
        previousDataDir?.let { System.setProperty(AppPaths.DATA_DIR_PROPERTY, it) }
            ?: System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
    }

    /** Background saves and derived flows settle on other threads: poll for up to 5 s. */
    private fun waitUntil(check: () -> Boolean) {
        // Checks every 20 ms until the deadline. The assert fails the test once 5000 ms pass while
        // check still returns false.
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun everythingSavedComesBackAtTheNextStart() {
        val apps = ProfileSelector(project)
        val params = ParamProfileViewModel(project)
        val items = ItemStore(project)
        apps.addProfile("Shop", "com.shop", "")
        val other = apps.addProfile("Other", "", "com.other.ios")
        // The saved selection is "Other", so the restart further down should pick that profile.
        apps.saveSelection(other.id)
        params.addProfile("staging", mapOf("email" to "a@b.c"))
        val qa = params.addProfile("qa")
        params.selectProfile(qa.id)
        assertTrue(items.addItem("Texts", "shop"))
        val set = items.items.value.flows.single()
        assertTrue(items.addLanguage(set.id, "German"))
        assertTrue(items.addRowWithValues(set.id, "welcome", mapOf("de" to "Hallo")))
        // Closing all three stores lets their pending saves finish in the background; the polling
        // below waits for the files.
        apps.close(); params.close(); items.close()

        // The project's files hold the last state, and the selections are this machine's own.
        waitUntil {
            // Fresh store instances read the files back: two app profiles, two parameter profiles
            // (staging and qa), one set with one row, and both selected ids.
            AppProfilesStore(project).value.size == 2 && TestCaseStore(project).value.size == 2 &&
                SuiteConfigStore(project).value.flows.singleOrNull()?.rows?.size == 1 &&
                createConfigStore(project, "selected_profile_id.json").load() == other.id &&
                createConfigStore(project, "selected_param_profile_id.json").load() == qa.id
        }
        // No file whose name starts with "selected_" may appear anywhere under the project folder.
        assertFalse(File(project).walk().any { it.name.startsWith("selected_") })

        val apps2 = ProfileSelector(project)
        val params2 = ParamProfileViewModel(project)
        val items2 = ItemStore(project)
        try {
            // The selections are restored asynchronously, so the checks wait until both are
            // non-null.
            waitUntil { apps2.selectedProfile.value != null && params2.selectedProfile.value != null }
            assertEquals(listOf("Shop", "Other"), apps2.profiles.value.map { it.name })
            // The third argument of addProfile is the iOS id, and "Other" is the restored
            // selection.
            assertEquals("com.other.ios", apps2.getSelectedIosAppId())
            assertEquals("qa", params2.selectedProfile.value?.name)
            assertEquals(mapOf("email" to "a@b.c"), params2.profiles.value.first { it.name == "staging" }.values)
            val texts = items2.items.value.flows.single()
            assertEquals("shop", texts.name)
            assertEquals(listOf("de"), texts.languages.map { it.code })
            assertEquals(listOf(Row("welcome", mapOf("de" to "Hallo"))), texts.rows)
        } finally {
            apps2.close(); params2.close(); items2.close()
        }
    }

    @Test
    fun reloadWithoutAStoredFileReturnsFalseAndKeepsTheState() {
        val apps = ProfileSelector(project)
        val params = ParamProfileViewModel(project)
        val items = ItemStore(project)
        try {
            apps.addProfile("Shop", "com.shop", "")
            params.addProfile("staging")
            items.addItem("Texts", "shop")
            val paths = StorePaths.forRoot(project)
            // Waits until the three saved files exist, then deletes them together with
            // paramSources so nothing is left to reload.
            waitUntil { paths.profiles.exists() && paths.paramProfiles.exists() && paths.translations.exists() }
            listOf(paths.profiles, paths.paramProfiles, paths.paramSources, paths.translations).forEach { it.delete() }

            // Each reload returns false when its file is missing, and the assertions below show
            // that the in-memory lists are unchanged.
            assertFalse(apps.reloadProfiles())
            assertFalse(params.reloadFromStores())
            assertFalse(items.reload())
            assertEquals(listOf("Shop"), apps.profiles.value.map { it.name })
            assertEquals(listOf("staging"), params.profiles.value.map { it.name })
            assertEquals(listOf("shop"), items.items.value.flows.map { it.name })
        } finally {
            apps.close(); params.close(); items.close()
        }
    }

    @Test
    fun runsSeeTheActiveProfileWithSecretsAndRequestsFilledIn() {
        val params = ParamProfileViewModel(project)
        try {
            params.addProfile("staging", mapOf("email" to "a@b.c"))
            params.setSourceState("token", CellStatus.LOCAL)
            params.saveRequestDefinition("login", KeyDefinition(method = "POST", url = "https://api.test/auth?x=1"))
            // The expected login value shows that the query string "?x=1" does not appear in the
            // filled-in request text.
            val expected = mapOf("email" to "a@b.c", "token" to "secret", "login" to "from POST https://api.test/auth")
            waitUntil { params.filteredSelectedProfile.value?.values == expected }
            // The profile list holds the one profile with the same filled-in values.
            assertEquals(listOf(expected), params.filteredProfiles.value.map { it.values })
        } finally {
            params.close()
        }
    }

    @Test
    fun createConfigStoreCopiesALegacyFileOnceAndNeverOverAnExistingOne() {
        val legacy = File(AppPaths.dataDir.apply { mkdirs() }, "selected.json")
        // The file holds a JSON string literal, and load returns it as "old".
        legacy.writeText("\"old\"")
        val store = createConfigStore(project, "selected.json")
        assertEquals("old", store.load())
        store.save("mine")
        // Changing the legacy file after a project copy exists has no effect, because the
        // project's own value "mine" wins.
        legacy.writeText("\"changed\"")
        assertEquals("mine", createConfigStore(project, "selected.json").load())
    }

    @Test
    fun serialQueueRunsTasksInOrderAndGoesOnAfterOneThrows() {
        val queue = SerialFileQueue(Dispatchers.IO)
        val ran = java.util.Collections.synchronizedList(mutableListOf<Int>())
        (1..5).forEach { i -> queue.submit { if (i == 3) error("task $i fails"); ran += i } }
        // close is called before the tasks have surely run, and all submitted tasks still run
        // after it.
        queue.close()
        waitUntil { ran.size == 4 }
        // Task 3 throws, but 4 and 5 still run, in submission order.
        assertEquals(listOf(1, 2, 4, 5), ran)
    }
}
