/*
 * Drives the profiles dialog body through Compose UI tests. Each test builds a fresh
 * ProfileSelector, ParamProfileViewModel and ItemStore on a temporary project folder, with the
 * data-folder property pointed at a second temporary folder, and closes all three afterwards. The
 * tests check three behaviours: switching tabs keeps what was typed, Escape closes an open
 * sub-screen before it dismisses the dialog, and clicking a reference copies it to the system
 * clipboard. The dismiss callback only counts its calls, so tests can assert how often the dialog
 * asked to close.
 */
package app.profiles

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import ge.devtool.app.storage.AppPaths
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class DialogTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit 4 builds a new instance for every test, so each test gets its own project folder.
     */
    private val project = Files.createTempDirectory("dialog-project").toString()
    private lateinit var profiles: ProfileSelector
    private lateinit var params: ParamProfileViewModel
    private lateinit var items: ItemStore
    /**
     * Incremented by the dismiss callback. It must stay 0 while Escape is still closing a
     * sub-screen.
     */
    private var dismissed = 0

    @Before
    fun setUp() {
        // Set before the three stores are constructed, so any of them that read this property see
        // the temporary folder.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, Files.createTempDirectory("dialog-data").toString())
        profiles = ProfileSelector(project)
        params = ParamProfileViewModel(project)
        items = ItemStore(project)
        rule.setContent {
            // The fourth argument is the dismiss callback, which only bumps the counter.
            ProfilesDialogBody(profiles, params, items, { dismissed++ }, null, LabeledAction(null, null))
        }
    }

    @After
    fun tearDown() {
        profiles.close()
        params.close()
        items.close()
        // Cleared after the stores are closed, so later tests do not inherit this folder.
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
    }

    @Test
    fun tabsSwitchAndKeepTheirState() {
        rule.onNodeWithTag("profiles.apps").assertExists()
        rule.onNodeWithText("Nothing saved yet").assertExists()
        // Types into the first text field on the Apps tab. The later check that "Shop" is still
        // shown after visiting two other tabs proves the tab kept its unsaved input.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Shop")
        rule.onNodeWithText("1 error · not saved").assertExists()

        rule.onAllNodesWithText("Params").onFirst().performClick()
        rule.onNodeWithTag("profiles.params").assertExists()
        rule.onNodeWithText("No profiles yet").assertExists()
        rule.onAllNodesWithText("Translations").onFirst().performClick()
        rule.onNodeWithTag("profiles.translations").assertExists()

        rule.onAllNodesWithText("Apps").onFirst().performClick()
        rule.onNodeWithText("Shop").assertExists()
    }

    @Test
    fun escapeClosesTheSubScreenBeforeTheDialog() {
        rule.onAllNodesWithText("Params").onFirst().performClick()
        rule.onNodeWithText("Add profile").performClick()
        rule.onNodeWithText("Units use @name.key").assertExists()

        // The first Escape only closes the Add profile sub-screen, so dismissed must still be 0.
        rule.onNodeWithTag("profiles.dialog").performKeyInput { pressKey(Key.Escape) }
        rule.onNodeWithText("Units use @name.key").assertDoesNotExist()
        assertEquals(0, dismissed)

        rule.onNodeWithTag("profiles.dialog").performKeyInput { pressKey(Key.Escape) }
        // Lets the key event's effects settle before the counter is read.
        rule.waitForIdle()
        assertEquals(1, dismissed)
    }

    @Test
    fun copyControlPutsTheReferenceOnTheClipboard() {
        params.addProfile("staging", mapOf("email" to "a@b.c"))
        rule.onAllNodesWithText("Params").onFirst().performClick()
        // The reference is built as @profile.<profile name>.<key>, so profile staging and key
        // email give "@profile.staging.email".
        rule.onNodeWithText("@profile.staging.email").performClick()
        rule.onNodeWithText("Copied").assertExists()
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // Reads the AWT system clipboard as a string, which must equal the clicked reference
        // exactly.
        assertEquals("@profile.staging.email", clipboard.getData(DataFlavor.stringFlavor))
    }
}
