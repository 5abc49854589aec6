/*
 * Tests translation sets at three levels: a Compose walk through the translations screen, the pure
 * RunAnalyzer and ProfileValidator functions, and the language, set and row edits made through
 * ItemStore. Every store shares one temporary directory and is recorded in a list, so tearDown can
 * close them all, give their pending saves time to finish, and then delete the directory. The flow
 * helper builds a FlowDraft directly, so the analyzer and validator cases need no store. Store
 * helpers assert that each setup step succeeds, so a failed setup shows up as a failed assertion
 * and not as a later mismatch.
 */
package app.profiles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File
import java.nio.file.Files

class TranslationsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own
     * directory.
     */
    private val dir: File = Files.createTempDirectory("translations").toFile()
    private val stores = mutableListOf<ItemStore>()

    /**
     * Records every store so that tearDown closes each one.
     */
    private fun store() = ItemStore(dir.path).also { stores += it }

    /** A store holding one set with the given languages; returns the store and the set's id. */
    private fun storeWith(vararg languages: String): Pair<ItemStore, String> {
        val store = store()
        store.addItem("App", "langs")
        // A newly created store holds only the set just added, so single() yields its id.
        val id = store.state.value.flows.single().id
        languages.forEach { assertTrue(store.addLanguage(id, it)) }
        return store to id
    }

    /**
     * The fixed id is "f", the name is "langs", and language is the set's default. Each entry in
     * langs becomes a LanguageEntry built from that string alone.
     */
    private fun flow(language: String, langs: List<String>, vararg rows: Row) = FlowDraft(
        id = "f", title = "App", name = "langs", language = language,
        languages = langs.map { LanguageEntry(it) }, rows = rows.toList(),
    )

    @After
    fun tearDown() {
        stores.forEach { it.close() }
        // Saves finish on the stores' file worker after close.
        Thread.sleep(300)
        // Runs only after the wait, so that late saves do not write into a deleted directory.
        dir.deleteRecursively()
    }

    @Test
    fun translationsTab() {
        val store = store()
        // The screen hands dialogs to host, and host.content is drawn in the same Box so that
        // those dialogs appear in the node tree.
        val host = ContentHost()
        val controller = InputController()
        compose.setContent {
            Box(Modifier.size(1100.dp, 700.dp)) {
                TranslationsScreen(store, host, controller, onCountChanged = {})
                host.content?.invoke()
            }
        }
        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("Which languages does your app show?").assertExists()

        // First language from a suggestion chip, the second typed.
        compose.onNodeWithText("Add language").performClick()
        // Selects the suggestion chip that shows both "German" and "de".
        compose.onNode(hasText("German") and hasText("de")).performClick()
        compose.onNodeWithText("Code “de” is matched to the app’s language.").assertExists()
        // The confirm button has the same label as the button that opened the dialog, and onLast
        // picks the last node with that label.
        compose.onAllNodesWithText("Add language").onLast().performClick()
        compose.onNodeWithText("Run one flow in every language").assertExists()
        compose.onNodeWithText("Add language").performClick()
        // The typed name "French" is matched to the code "fr", as the assertion below shows.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("French")
        compose.onAllNodesWithText("Add language").onLast().performClick()
        assertEquals(listOf("de", "fr"), store.state.value.flows.single().languages.map { it.code })

        // A key with its German text only.
        val fields = compose.onAllNodes(hasSetTextAction())
        // The first text field takes the key and the second takes the German text.
        fields[0].performTextInput("welcome")
        fields[1].performTextInput("Hallo")
        compose.onNodeWithText("Add key").performClick()
        // French has no text yet, so one key counts as missing.
        compose.onNodeWithText("1 missing").assertExists()
        compose.onNodeWithText("Complete").assertExists()

        // The Missing filter keeps the key; filling French completes it.
        compose.onNode(hasText("Missing") and hasText("1")).performClick()
        compose.onNodeWithText("welcome").assertExists()
        // The last text field is the row's French cell, and filling it leaves nothing missing.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Bonjour")
        compose.onNodeWithText("Nothing missing.").assertExists()
        assertEquals(mapOf("de" to "Hallo", "fr" to "Bonjour"), store.state.value.flows.single().rows.single().values)
    }

    // RunAnalyzer

    @Test
    fun summarizeCountsMissingTextsPerLanguageAndKeys() {
        // Row "a" lacks both texts and row "b" lacks only French, which gives de 1 and fr 2. The
        // row with a blank key is not counted. missingCount is 2, one for each of the keys "a" and
        // "b".
        val f = flow("de", listOf("de", "fr"), Row("a"), Row("b", mapOf("de" to "B")), Row("", mapOf()))
        val summary = RunAnalyzer.summarize(f)
        assertEquals(mapOf("de" to 1, "fr" to 2), summary.counts)
        assertEquals(2, summary.missingCount)
    }

    @Test
    fun filterRowsMatchesKeysAndTextsAndTheMissingFilter() {
        val f = flow("de", listOf("de", "fr"), Row("hello", mapOf("de" to "Hallo", "fr" to "Salut")), Row("bye", mapOf("de" to "Tschüss")))
        // A blank query keeps every row, and "SALUT" matches the French text regardless of case.
        // The missing filter keeps only "bye", which has no French text, and when combined with
        // "hello" it keeps nothing.
        assertEquals(listOf(0, 1), RunAnalyzer.filterRows(f, "  ", false))
        assertEquals(listOf(0), RunAnalyzer.filterRows(f, "SALUT", false))
        assertEquals(listOf(1), RunAnalyzer.filterRows(f, "", true))
        assertEquals(emptyList<Int>(), RunAnalyzer.filterRows(f, "hello", true))
    }

    @Test
    fun describeLanguageAndAutoLabel() {
        assertEquals("Runs use no language. Add a language to test another one.", RunAnalyzer.describeLanguage(flow("", emptyList())))
        assertNull(RunAnalyzer.autoLabel(flow("", emptyList())))
        assertEquals("Runs use de. Add a language to test another one.", RunAnalyzer.describeLanguage(flow("de", listOf("de"))))
        assertEquals("de", RunAnalyzer.autoLabel(flow("de", listOf("de"))))
        val two = flow("fr", listOf("de", "fr"))
        // With several languages and a default among them, runs follow the app's language and use
        // the default as the fallback.
        assertEquals("Runs use the app's language, or fr when it can't be read. setLanguage switches mid-run.", RunAnalyzer.describeLanguage(two))
        assertEquals("Auto · fr", RunAnalyzer.autoLabel(two))
        val unknownDefault = flow("es", listOf("de", "fr"))
        // A default that is not in the list is left out of both the description and the label.
        assertEquals("Runs use the app's language. setLanguage switches mid-run.", RunAnalyzer.describeLanguage(unknownDefault))
        assertEquals("Auto", RunAnalyzer.autoLabel(unknownDefault))
    }

    // ItemStore

    @Test
    fun addLanguageRefusesDuplicatesByCodeAndName() {
        // The store saves "German" as de/German, so both the code "de" and the name "german" count
        // as duplicates. Blank input is refused.
        val (store, id) = storeWith("German")
        assertFalse(store.addLanguage(id, "de"))
        assertFalse(store.addLanguage(id, "german"))
        assertFalse(store.addLanguage(id, "  "))
        assertTrue(store.addLanguage(id, "fr"))
        val set = store.state.value.flows.single()
        assertEquals(listOf(LanguageEntry("de", "German"), LanguageEntry("fr", "French")), set.languages)
        // The first language added becomes the fallback.
        assertEquals("de", set.fallback)
    }

    @Test
    fun removeLanguageMovesTheFallbackAndDropsItsTexts() {
        val (store, id) = storeWith("de", "fr")
        store.addRowWithValues(id, "welcome", mapOf("de" to "Hallo", "fr" to "Bonjour"))
        // Removing the fallback language moves the fallback to the remaining language and removes
        // its texts from every row.
        store.removeLanguage(id, "de")
        val set = store.state.value.flows.single()
        assertEquals("fr", set.fallback)
        assertEquals(mapOf("fr" to "Bonjour"), set.rows.single().values)
    }

    @Test
    fun removeItemKeepsTheLastSet() {
        val (store, id) = storeWith()
        // Removing the only set is refused; once a second set exists, the removal goes ahead.
        store.removeItem(id)
        assertEquals(1, store.state.value.flows.size)
        assertTrue(store.addItem("Other", "other"))
        store.removeItem(id)
        assertEquals(listOf("other"), store.state.value.flows.map { it.prefix })
    }

    @Test
    fun addRowWithValuesDropsBlankTexts() {
        val (store, id) = storeWith("de", "fr")
        // The key is trimmed and the blank French text is dropped. The two calls that follow are
        // refused, so one row remains.
        assertTrue(store.addRowWithValues(id, " welcome ", mapOf("de" to "Hallo", "fr" to " ")))
        assertFalse(store.addRowWithValues(id, "welcome", emptyMap()))
        assertFalse(store.addRowWithValues(id, " ", emptyMap()))
        assertEquals(listOf(Row("welcome", mapOf("de" to "Hallo"))), store.state.value.flows.single().rows)
    }

    // Validation

    @Test
    fun validatePrefix() {
        // Validated as set "f", whose own prefix "langs" is allowed. "shop" belongs to set "g",
        // and a leading "@" is ignored when prefixes are compared.
        val flows = listOf(flow("", emptyList()), flow("", emptyList()).copy(id = "g", name = "shop"))
        assertEquals("Name the prefix.", ProfileValidator.validatePrefix(" @ ", flows, "f"))
        assertEquals("Use letters, digits, _ and - only.", ProfileValidator.validatePrefix("a b", flows, "f"))
        assertEquals("“@profile” is reserved for param profiles.", ProfileValidator.validatePrefix("profile", flows, "f"))
        assertEquals("Prefix “@shop” is already used.", ProfileValidator.validatePrefix("@shop", flows, "f"))
        assertNull(ProfileValidator.validatePrefix("langs", flows, "f"))
    }

    @Test
    fun validateLanguage() {
        val f = flow("de", listOf("German"))
        assertEquals("Name the language.", ProfileValidator.validateLanguage(" ", f))
        // The name matches the existing entry regardless of case, and "DE" is reported by its
        // lower-case code.
        assertEquals("“german” is already added.", ProfileValidator.validateLanguage("german", f))
        assertEquals("Code “de” is already used.", ProfileValidator.validateLanguage("DE", f))
        assertNull(ProfileValidator.validateLanguage("French", f))
        assertNull(ProfileValidator.validateLanguage("Klingon", f))
    }

    @Test
    fun uniqueRowKeysKeyRepeatedAndBlankNamesByIndex() {
        // The repeated "a" and the blank key are keyed by their index (2 and 1), while the first
        // "a" and "b" keep their names.
        assertEquals(listOf<Any>("a", 1, 2, "b"), uniqueRowKeys(flow("", emptyList(), Row("a"), Row(""), Row("a"), Row("b"))))
    }
}
