package app.profiles

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.devtool.app.model.AppProfile
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.serialization.builtins.serializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class AppsTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var project: File
    private val closers = mutableListOf<() -> Unit>()

    @Before
    fun setUp() {
        project = Files.createTempDirectory("apps-project").toFile()
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, Files.createTempDirectory("apps-data").toString())
    }

    @After
    fun tearDown() {
        closers.forEach { it() }
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY)
    }

    /** A selector on the temp project whose state flows update at once. */
    private fun selector(): ProfileSelector = ProfileSelector(
        AppProfilesStore(project.path),
        ConfigStore("selected_profile_id.json", String.serializer(), "", AppPaths.dirFor(project.path)),
        Dispatchers.Unconfined,
        Dispatchers.Unconfined,
    ).also { s -> closers += { s.close() } }

    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun appsTabAddsSearchesActivatesRenamesAndDeletes() {
        val profiles = ProfileSelector(project.path)
        val params = ParamProfileViewModel(project.path)
        val items = ItemStore(project.path)
        closers += { profiles.close(); params.close(); items.close() }
        val uninstalled = mutableListOf<String>()
        rule.setContent {
            ProfilesDialogBody(profiles, params, items, {}, null, LabeledAction("Pixel 8") { uninstalled += it })
        }

        // The first-app screen: name, Android package, iOS bundle ID.
        rule.onNodeWithText("Which app does this project test?").assertExists()
        field(0).performTextInput("Shop")
        field(1).performTextInput(" com.shop ")
        rule.onNodeWithText("Add app").performClick()
        rule.waitUntil { profiles.selectedProfile.value?.name == "Shop" }
        rule.onAllNodesWithText("Active").assertCountEquals(2) // the row's badge and the panel's
        rule.onNodeWithText("1 app").assertExists()

        // "New app": fields are search, name, Android, iOS. A taken name is refused.
        rule.onNodeWithText("New app").performClick()
        field(1).performTextInput("shop")
        field(3).performTextInput("com.cart.ios")
        rule.onNodeWithText("App “shop” already exists.").assertExists()
        rule.onNodeWithText("Add app").assertIsNotEnabled()
        field(1).performTextReplacement("Cart")
        rule.onNodeWithText("Add app").assertIsEnabled().performClick()
        rule.onNodeWithText("2 apps").assertExists()
        rule.onNodeWithText("1 Android").assertExists()
        rule.onNodeWithText("1 iOS").assertExists()

        // Search by name (any case) or package, then a search that matches nothing.
        // Shop, the active app, is also named in the footer ("Runs use App Shop").
        field(0).performTextInput("CART")
        rule.onAllNodesWithText("Shop").assertCountEquals(1)
        field(0).performTextReplacement("com.shop")
        rule.onAllNodesWithText("Shop").assertCountEquals(2)
        field(0).performTextReplacement("zzz")
        rule.onNodeWithText("No apps match.").assertExists()
        field(0).performTextReplacement("")

        // Cart is open: no Android package, so no Deep uninstall. Set it active.
        rule.onNodeWithText("No Android package").assertExists()
        rule.onNodeWithText("Set active").performClick()
        rule.waitUntil { profiles.selectedProfile.value?.name == "Cart" }

        // Rename: a valid name is saved at once, an empty one stays in the field with its message.
        field(1).performTextReplacement("Basket")
        rule.waitUntil { profiles.profiles.value.any { it.name == "Basket" } }
        field(1).performTextReplacement(" ")
        rule.onNodeWithText("Name the app.").assertExists()
        assertEquals(listOf("Shop", "Basket"), profiles.profiles.value.map { it.name })
        field(1).performTextReplacement("Basket")

        // Delete asks first and names the next active app; Cancel keeps it.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("“Shop” becomes the active app.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(2, profiles.profiles.value.size)
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete app").performClick()
        rule.waitUntil { profiles.selectedProfile.value?.name == "Shop" }
        assertEquals(listOf("Shop"), profiles.profiles.value.map { it.name })

        // Shop has a package: Deep uninstall passes it trimmed to the device action.
        rule.onNodeWithText("com.shop").performClick()
        rule.onNodeWithText("Pixel 8").assertExists()
        rule.onNodeWithText("Deep uninstall").performClick()
        assertEquals(listOf("com.shop"), uninstalled)
    }

    @Test
    fun deepUninstallNeedsADevice() {
        val profiles = selector()
        profiles.addProfile("Shop", "com.shop", "")
        val store = DraftStore().apply { editingId = profiles.profiles.value.single().id }
        rule.setContent { AppsScreen(profiles, ContentHost(), "apps.json", LabeledAction(null, null), store, {}, {}) }
        rule.onNodeWithText("No Android device").assertExists()
        rule.onNodeWithText("Deep uninstall").assertIsNotEnabled()
    }

    @Test
    fun validateAppNameReportsNameThenDuplicateThenPlatform() {
        val apps = listOf(AppProfile(id = "a", name = "Shop", androidPackageId = "com.shop"))
        assertEquals("Name the app.", ProfileValidator.validateAppName("  ", "", "", apps))
        assertEquals("App “SHOP” already exists.", ProfileValidator.validateAppName(" SHOP ", "", "", apps))
        assertEquals("Add an Android package or an iOS bundle ID.", ProfileValidator.validateAppName("Cart", " ", "", apps))
        assertNull(ProfileValidator.validateAppName("shop", "com.shop", "", apps, currentId = "a"))
        assertNull(ProfileValidator.validateAppName("Cart", "", "com.cart", apps))
    }

    @Test
    fun selectionFollowsAddsAndDeletes() {
        val selector = selector()
        val shop = selector.addProfile(" Shop ", " com.shop ", "")
        assertEquals("Shop" to "com.shop", shop.name to shop.androidPackageId)
        // Only the first app added becomes active.
        val cart = selector.addProfile("Cart", "", "com.cart")
        val book = selector.addProfile("Book", "com.book", "")
        assertEquals(shop.id, selector.selectedProfile.value?.id)

        selector.saveSelection(book.id)
        assertEquals(listOf("Book", "Shop", "Cart"), selector.orderedProfiles.value.map { it.name })

        // Deleting another app keeps the selection; deleting the active one selects the first left.
        selector.removeProfile(cart.id)
        assertEquals(book.id, selector.selectedProfile.value?.id)
        selector.removeProfile(book.id)
        assertEquals(shop.id, selector.selectedProfile.value?.id)
        assertEquals("com.shop", selector.getSelectedAndroidId())
        selector.removeProfile(shop.id)
        assertNull(selector.selectedProfile.value)
        assertEquals("", selector.getSelectedAndroidId())
    }

    @Test
    fun selectedIdsAndWritesFollowTheCallsAtOnce() {
        // A one-app list is written slowly, so a write of the later, empty list must wait for it.
        val written = LinkedBlockingQueue<List<AppProfile>>()
        val source = object : ValueHolder<List<AppProfile>> {
            override var value: List<AppProfile> = emptyList()
                set(list) {
                    if (list.size == 1) Thread.sleep(300)
                    field = list
                    written += list
                }
            override val hasValue = true
        }
        // The derived flows never update on this dispatcher; the getters do not wait for them.
        val selector = ProfileSelector(
            source,
            ConfigStore("selected_profile_id.json", String.serializer(), "", AppPaths.dirFor(project.path)),
            Executor {}.asCoroutineDispatcher(),
            Dispatchers.IO,
        ).also { s -> closers += { s.close() } }
        val shop = selector.addProfile("Shop", "com.shop", "")
        assertEquals("com.shop", selector.getSelectedAndroidId())
        selector.removeProfile(shop.id)
        assertEquals("", selector.getSelectedAndroidId())
        repeat(2) { written.poll(5, TimeUnit.SECONDS) }
        assertEquals(emptyList<AppProfile>(), source.value)
    }
}
