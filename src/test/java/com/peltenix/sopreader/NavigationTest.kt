/*
 * The app as a user starts and walks it from MainActivity: intro, loading and Home, then every
 * page through the bars and buttons, and back by the recorded back targets.
 */
package com.peltenix.sopreader

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * A getter, so each use looks up the shared-preferences file again from the application
     * context.
     */
    private val retired get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("translation_connection", Context.MODE_PRIVATE)

    /**
     * Lower rule orders wrap the higher ones. FreshDatabase is applied first, and the activity
     * rule at order 2 launches last, after the watcher below has run.
     */
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val leftover = object : TestWatcher() {
        override fun starting(description: Description) {
            // commit writes synchronously, so the token exists before MainActivity starts. The
            // intro test then expects the file to be empty.
            retired.edit().putString("token", "old").commit()
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Off-screen items of a lazy list are not in the semantics tree. The first scrollable
     * container is therefore scrolled to the text before the click looks it up.
     */
    private fun tapInList(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }
    /**
     * Goes back through the top bar's icon, found by its content description, rather than the
     * system back.
     */
    private fun back() = compose.onNodeWithContentDescription("Back").performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun theIntroAndLoadingLeadToHomeAndTheRetiredConnectionIsRemoved() {
        // Before startApp, the intro is showing its Skip button.
        compose.onNodeWithText("Skip").assertExists()
        compose.startApp()
        shows("Harbor Inn Standard Manual")
        // The count line agrees with the 24 blocks of the bundled import, with no bookmarks yet.
        shows("24 blocks · 0 saved sections")
        assertTrue(retired.all.isEmpty())
    }

    @Test
    fun everyPageIsReachableAndBackReturnsToWhereTheUserCameFrom() {
        compose.startApp()
        tapInList("All departments")
        compose.onNodeWithText("Housekeeping procedures").performClick()
        shows("Room cleaning")
        back()
        shows("Housekeeping procedures")

        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search the manual").performTextInput("chef")
        // Search results can arrive after the text input. The test waits up to 5 seconds for the
        // hit before clicking it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Allergen requests").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Allergen requests").performClick()
        shows("Write every allergen request on the order and tell the chef in person before the order is cooked.")
        back()
        shows("Search the manual")
        // Back from search returns to Home, where "Start reading" opens the reader at block 0.
        back()
        tapInList("Start reading")
        compose.onNodeWithContentDescription("Search").performClick()
        // Search opened from the reader returns to the reader, which shows the first block's text.
        back()
        shows("This manual sets out the standard operating procedures that every colleague follows, department by department.")
        back()

        tapInList("Reading history")
        tap("Open last position")
        // Back from the reader opened by History returns to History, not to Home.
        back()
        shows("Open last position")
        // The bottom bar tabs are clicked by their labels, with no back step between them.
        compose.onNodeWithText("Saved").performClick()
        shows("Bookmarks")
        shows("No saved sections yet.")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("App version: 1.0").performScrollTo()
        compose.onNodeWithText("Trainings").performClick()
        tap("Training Articles")
        shows("Training Articles can be attached in the next release without changing the manual content structure.")
        compose.onNodeWithText("Trainings").performClick()
        tap("Daily SOP learning")
        // Back from Daily SOP learning is expected to land on Home, where "Start reading" shows.
        back()
        shows("Start reading")
    }
}
