/*
 * Covers the Params tab end to end through the UI, then the pure helpers behind it:
 * ProfileValueEditor, ProfileValidator, ReferenceResolver, ParamIndex and visibleRange. The UI
 * test builds its stores on a temporary project folder and registers their close calls in closers.
 * tearDown runs those calls before it clears the data-folder property. The helper tests pass plain
 * Profile and AppSettings values and compare the lists and maps that come back, so they set no
 * Compose content.
 */
package app.profiles

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class ParamsTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var project: File
    /**
     * Filled only by tests that create stores, and run in order by tearDown. A helper-only test
     * leaves it empty.
     */
    private val closers = mutableListOf<() -> Unit>()

    @Before
    fun setUp() {
        project = Files.createTempDirectory("params-project").toFile()
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, Files.createTempDirectory("params-data").toString())
    }

    @After
    fun tearDown() {
        closers.forEach { it() }
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
    }

    /**
     * first throws when no profile has that name, so call it only after the profile exists.
     */
    private fun values(vm: ParamProfileViewModel, name: String) = vm.profiles.value.first { it.name == name }.values

    /** Clicks the last clickable node showing [text] (a dialog's button sits after the screen's). */
    private fun clickLast(text: String) = rule.onAllNodesWithText(text).filter(hasClickAction()).onLast().performClick()

    /**
     * The first clickable "Add profile" opens the sub-screen. Its name field is the last text
     * field, and its confirm button is the last clickable "Add profile".
     */
    private fun addProfile(name: String) {
        rule.onAllNodesWithText("Add profile").filter(hasClickAction())[0].performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(name)
        clickLast("Add profile")
    }

    @Test
    fun paramsTabAddsProfilesAndKeysEditsRenamesDeletesAndFiltersMissing() {
        val profiles = ProfileSelector(project.path)
        val vm = ParamProfileViewModel(project.path)
        val items = ItemStore(project.path)
        closers += { profiles.close(); vm.close(); items.close() }
        rule.setContent {
            ProfilesDialogBody(profiles, vm, items, {}, null, LabeledAction(null, null), initialTab = SectionTab.Params)
        }

        rule.onNodeWithText("No profiles yet").assertExists()
        addProfile("staging")
        // Waits for the view model's list to show the new profile before the next add, so both
        // adds are counted.
        rule.waitUntil { vm.profiles.value.size == 1 }
        addProfile("qa")
        rule.waitUntil { vm.profiles.value.size == 2 }

        // A key with a value for staging only: qa is left without it and counts as missing.
        rule.onNodeWithText("Add key").performClick()
        // Value cells in the new-key row are tagged keys.new.value.<profile name>.
        rule.onNodeWithTag("keys.new.key").performTextInput("email")
        rule.onNodeWithTag("keys.new.value.staging").performTextInput("a@b.c")
        clickLast("Add key")
        // Only staging gets the value, and qa gets no entry at all. This matches addKey, which
        // leaves out blank values once any value is given.
        rule.waitUntil { values(vm, "staging") == mapOf("email" to "a@b.c") }
        assertEquals(emptyMap<String, String>(), values(vm, "qa"))
        // Both counters report qa's single absent cell.
        rule.onNodeWithText("1 not set").assertExists()
        rule.onNodeWithText("1 missing").assertExists()

        // Missing shows the key until qa's cell (after the search field and staging's cell) is filled.
        rule.onNodeWithText("Missing").performClick()
        rule.onAllNodesWithText("email")[0].assertExists()
        // Filling qa's cell leaves no key with a missing value, so the Missing filter shows its
        // empty message.
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("q@b.c")
        rule.waitUntil { values(vm, "qa") == mapOf("email" to "q@b.c") }
        rule.onNodeWithText("No keys match.").assertExists()
        // Switches back to All so the key row is visible again for the rename.
        rule.onNodeWithText("All").performClick()

        // Rename inline: a bad name shows its message and cannot be saved; a good one moves the values.
        rule.onNodeWithContentDescription("Rename key").performClick()
        val nameField = rule.onNode(hasSetTextAction() and hasText("email"))
        // "2x" starts with a digit and breaks the key rule, so Rename stays disabled.
        nameField.performTextReplacement("2x")
        rule.onNodeWithText("Use letters, digits and _ only.").assertExists()
        rule.onNodeWithText("Rename").assertIsNotEnabled()
        // The field now holds "2x", so it is found by that text.
        rule.onNode(hasSetTextAction() and hasText("2x")).performTextReplacement("user")
        rule.onNodeWithText("Rename").performClick()
        // The rename moves qa's value under the new key name.
        rule.waitUntil { values(vm, "qa") == mapOf("user" to "q@b.c") }

        // Delete asks first.
        rule.onNodeWithContentDescription("Delete key").performClick()
        rule.onNodeWithText("Delete key “user”?").assertExists()
        rule.onNodeWithText("Delete key").performClick()
        // The delete clears the key from every profile, leaving each values map empty.
        rule.waitUntil { vm.profiles.value.all { it.values.isEmpty() } }
        rule.onNodeWithText("No keys yet.").assertExists()
    }

    private val a = Profile(name = "a")
    private val b = Profile(name = "b")
    private val c = Profile(name = "c")

    @Test
    fun addKeySetsGivenValuesOrAddsTheKeyEmptyEverywhere() {
        // The key " token " is trimmed to "token". Profile a gets "1", b's blank " " is dropped,
        // and c has no entry, so only a gets the key. When every given value is blank, the key is
        // added as "" to every profile. A blank key returns the list unchanged.
        val some = ProfileValueEditor.addKey(listOf(a, b, c), " token ", mapOf("a" to "1", "b" to " "))
        assertEquals(listOf(mapOf("token" to "1"), emptyMap(), emptyMap()), some.map { it.values })
        val none = ProfileValueEditor.addKey(listOf(a, b), "token", mapOf("a" to ""))
        assertEquals(listOf(mapOf("token" to ""), mapOf("token" to "")), none.map { it.values })
        assertEquals(listOf(a), ProfileValueEditor.addKey(listOf(a), " ", mapOf("a" to "1")))
    }

    @Test
    fun renameColumnKeepsTheSlotAndCollapsesACollision() {
        // The renamed key keeps its slot, so x, email, z becomes x, user, z, and the new name is
        // trimmed. If the new name already exists, the old entry under it is dropped and the
        // renamed value ("new") takes its place.
        val p = a.copy(values = linkedMapOf("x" to "1", "email" to "e", "z" to "3"))
        assertEquals(listOf("x", "user", "z"), ProfileValueEditor.renameColumn(listOf(p), "email", " user ")[0].values.keys.toList())
        val taken = a.copy(values = linkedMapOf("user" to "old", "email" to "new"))
        assertEquals(linkedMapOf("user" to "new"), ProfileValueEditor.renameColumn(listOf(taken), "email", "user")[0].values)
    }

    @Test
    fun setValueDropsABlankOnlyWhileAnotherProfileHasTheKey() {
        // Blanking a's value removes k from a while b still has k. When a is the only holder, the
        // key stays with "". A non-blank value simply overwrites.
        val both = listOf(a.copy(values = mapOf("k" to "1")), b.copy(values = mapOf("k" to "2")))
        assertEquals(emptyMap<String, String>(), ProfileValueEditor.setValue(both, "a", "k", " ")[0].values)
        val only = listOf(a.copy(values = mapOf("k" to "1")), b)
        assertEquals(mapOf("k" to ""), ProfileValueEditor.setValue(only, "a", "k", "")[0].values)
        assertEquals(mapOf("k" to "3"), ProfileValueEditor.setValue(both, "b", "k", "3")[1].values)
    }

    @Test
    fun uniqueCopyNameSkipsTakenNamesIgnoringCase() {
        // Returns "a_copy" when that name is free. With a_copy and A_COPY2 taken, and case
        // ignored, the next free name is a_copy3.
        assertEquals("a_copy", ProfileValueEditor.uniqueCopyName("a", listOf(a)))
        val taken = listOf(a, Profile(name = "a_copy"), Profile(name = "A_COPY2"))
        assertEquals("a_copy3", ProfileValueEditor.uniqueCopyName("a", taken))
    }

    @Test
    fun validatorsCheckKeysAndProfileNames() {
        // Keys must be non-blank and must not start with a digit. Names are trimmed before the
        // duplicate check, and passing currentKey allows a key's own name. Profile names also
        // allow '-' and compare case-insensitively, so " Staging " clashes with staging unless
        // staging's own id is passed.
        assertEquals("Name the key.", ProfileValidator.validateKey(" ", emptyList()))
        assertEquals("Use letters, digits and _ only.", ProfileValidator.validateKey("2x", emptyList()))
        assertEquals("Key “email” already exists.", ProfileValidator.validateKey(" email ", listOf("email")))
        assertNull(ProfileValidator.validateKey("email", listOf("email"), currentKey = "email"))

        val staging = Profile(name = "staging")
        assertEquals("Name the profile.", ProfileValidator.validateProfileName("", listOf(staging), null))
        assertEquals("Use letters, digits, _ and - only.", ProfileValidator.validateProfileName("2x", listOf(staging), null))
        assertEquals("Profile “Staging” already exists.", ProfileValidator.validateProfileName(" Staging ", listOf(staging), null))
        assertNull(ProfileValidator.validateProfileName("Staging", listOf(staging), staging.id))
        assertNull(ProfileValidator.validateProfileName("qa-1", listOf(staging), null))
    }

    @Test
    fun applyOperationMovesAKeyBetweenKinds() {
        // LOCAL removes the key from every profile and adds it to keys. REQUEST moves it from keys
        // to a default KeyDefinition. PROFILE empties AppSettings again and gives each profile "".
        // PROFILE on a key that is already a profile key returns both inputs unchanged.
        val profiles = listOf(a.copy(values = mapOf("token" to "t")), b)
        val (secretProfiles, secret) = ReferenceResolver.applyOperation(profiles, AppSettings(), "token", CellStatus.LOCAL)
        assertTrue(secretProfiles.all { "token" !in it.values })
        assertEquals(listOf("token"), secret.keys)

        val (_, request) = ReferenceResolver.applyOperation(secretProfiles, secret, "token", CellStatus.REQUEST)
        assertEquals(emptyList<String>(), request.keys)
        assertEquals(KeyDefinition(), request.definitions["token"])

        val (plainProfiles, plain) = ReferenceResolver.applyOperation(secretProfiles, request, "token", CellStatus.PROFILE)
        assertEquals(AppSettings(), plain)
        assertEquals(listOf(mapOf("token" to ""), mapOf("token" to "")), plainProfiles.map { it.values })
        assertEquals(profiles to plain, ReferenceResolver.applyOperation(profiles, plain, "token", CellStatus.PROFILE))
    }

    @Test
    fun renameKeyCarriesBothReferenceForms() {
        // Rewrites both "@email" and "@profile.qa.email" but leaves "@emailx" alone, because that
        // is a longer name. A blank new name returns the snapshot unchanged.
        val login = KeyDefinition(
            url = "@baseUrl/login?u=@profile.qa.email&x=@emailx",
            headers = listOf(KeyValue("X-Mail", "@email")),
        )
        val snapshot = AppSettings(keys = listOf("email"), definitions = mapOf("login" to login))
        val renamed = ReferenceResolver.renameKey(snapshot, "email", " user ")
        assertEquals(listOf("user"), renamed.keys)
        val def = renamed.definitions.getValue("login")
        assertEquals("@baseUrl/login?u=@profile.qa.user&x=@emailx", def.url)
        assertEquals("@user", def.headers[0].value)
        assertEquals(snapshot, ReferenceResolver.renameKey(snapshot, "email", " "))
    }

    @Test
    fun paramIndexCountsMissingValuesAndSecrets() {
        // Keys come from the profiles' values in order, then from sources keys, then from
        // definition names. Staging misses 1 (phone is blank). Qa misses 3: email is blank, phone
        // is absent, and token is not in SecretCells.set. The request key login is never counted
        // as missing.
        val staging = Profile(name = "staging", values = mapOf("email" to "a", "phone" to ""))
        val qa = Profile(name = "qa", values = mapOf("email" to " "))
        val sources = AppSettings(keys = listOf("token"), definitions = mapOf("login" to KeyDefinition()))
        val index = ParamIndex(listOf(staging, qa), sources, SecretCells(set = setOf("staging" to "token")))

        assertEquals(listOf("email", "phone", "token", "login"), index.keys)
        assertEquals(1, index.missingCountOf(staging)) // phone is blank
        assertEquals(3, index.missingCountOf(qa)) // email blank, phone absent, token not set
        assertEquals(4, index.missingCount())
        assertEquals(setOf("email", "phone", "token"), index.missingKeys())
        assertEquals(listOf("qa"), index.profilesMissing("email"))
        // search with true returns only keys that have a missing value. An empty query with true
        // returns all three such keys.
        assertEquals(listOf("email"), index.search("A", false))
        assertEquals(listOf("email", "phone", "token"), index.search("", true))
    }

    @Test
    fun visibleRangeKeepsNeighboursAndPinsTheEndsAndTheActiveSlot() {
        // With no active slot the result is 0 through 6 plus the last index 9. With active slot 8
        // it is 0, 1, 2, 8, 9. A third argument of 0 gives no indices.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 9), visibleRange(250f, 300f, 100f, 10, null).indices())
        assertEquals(listOf(0, 1, 2, 8, 9), visibleRange(0f, 200f, 100f, 10, 8).indices())
        assertEquals(emptyList<Int>(), visibleRange(0f, 200f, 0f, 10, null).indices())
    }
}
