/*
 * The manual's pages through MainActivity: Home with its counts, shortcuts, departments and
 * today's learning; Departments; Saved with edit and remove; History; Settings with its credits;
 * Search with department filters and a blank query; and the Trainings hub.
 */
package com.peltenix.sopreader

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Scrolls the page's only scrollable container to the text first, because lazy items off
     * screen cannot be clicked.
     */
    private fun open(text: String) { scrollTo(text); click(text) }

    /** Back to Home, waiting until its learning read has finished (see awaitTodaysLearning). */
    private fun home() { click("Manual"); compose.awaitTodaysLearning() }

    /**
     * onNode fails when more than one node matches, so this needs exactly one scrollable container
     * on the page.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * Matches substrings and polls for up to 10 seconds, for screens whose content loads after the
     * click.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The top edge in root coordinates; comparing two of these checks which item is listed higher.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The reader opened at the Housekeeping anchor (block 10): block 12 is shown, block 1 is not. */
    private fun assertReaderAtHousekeeping() {
        waitFor("Clean occupied rooms")
        compose.onNodeWithText("This manual sets out", substring = true).assertDoesNotExist()
    }

    /**
     * Each call opens a new repository, so its reads see what the UI has just written.
     */
    private fun repository() = ManualRepository(compose.activity)

    @Test
    fun homeShowsCountsShortcutsDepartmentsAndTodaysLearning() {
        compose.startApp()
        compose.onNodeWithText("Harbor Inn Standard Manual").assertExists()
        compose.onNodeWithText("24 blocks · 0 saved sections").assertExists()
        // With no saved progress, Home offers no "Continue reading".
        compose.onNodeWithText("Continue reading").assertDoesNotExist()
        open("Search the manual"); waitFor("Type a word to search the manual.")
        // Search is left through its Back icon.
        compose.onNodeWithContentDescription("Back").performClick()
        open("Saved sections"); waitFor("No saved sections yet."); home()
        open("Reading history"); waitFor("No reading history yet."); home()
        open("All departments"); waitFor("Front Office procedures"); home()
        // Home labels the card with one separator, and the learning page shows the same code with
        // a bullet, so the wait matches that other form.
        open("HK-001 · Room cleaning order")
        // Learning opens scrolled to the department's card, past the demo switch at the top.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("HK-001 • Room cleaning order").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Demo content").fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.awaitTodaysLearning()
        // Opening the reader saves progress, so after Back the "Continue reading" entry appears
        // and leads to the same Housekeeping position.
        open("Housekeeping procedures")
        assertReaderAtHousekeeping()
        compose.onNodeWithContentDescription("Back").performClick()
        click("Continue reading")
        assertReaderAtHousekeeping()
        compose.onNodeWithContentDescription("Back").performClick()
        open("Start reading")
        waitFor("This manual sets out")
    }

    @Test
    fun departmentsListEveryAnchorAndOpenTheReaderAtItsBlock() {
        compose.startApp()
        open("All departments")
        listOf("Front Office procedures", "Housekeeping procedures", "Food & Beverage procedures").forEach { waitFor(it) }
        click("Housekeeping procedures")
        assertReaderAtHousekeeping()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Food & Beverage procedures")
    }

    @Test
    fun savedSectionsAreListedInRepositoryOrderOpenedEditedAndRemoved() {
        compose.startApp()
        // The bookmarks are written straight to the database, bypassing the UI. The activity is
        // recreated so Home reads the new count, and startApp runs again for the new activity.
        repository().run { addBookmark(2, "Welcome desk"); addBookmark(10, "Housekeeping start") }
        compose.activityRule.scenario.recreate()
        compose.startApp()
        compose.onNodeWithText("24 blocks · 2 saved sections").assertExists()
        click("Saved")
        // Block 10 was added after block 2 and is expected above it.
        assertTrue(top("Housekeeping start") < top("Welcome desk"))
        compose.onNodeWithContentDescription("Edit Welcome desk").performClick()
        // The title field is found by its set-text action and current value, and the note field by
        // its "Note" text.
        compose.onNode(hasSetTextAction() and hasText("Welcome desk")).performTextReplacement("Arrivals desk")
        compose.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Ring twice")
        click("Save")
        waitFor("Ring twice")
        // After the edit, block 2 moves above block 10. The next line checks that the repository
        // lists it first too, so the page follows repository order.
        assertTrue(top("Arrivals desk") < top("Housekeeping start"))
        assertEquals(SavedSection(2, "Arrivals desk", "Ring twice"), repository().bookmarks().first())
        click("Housekeeping start")
        assertReaderAtHousekeeping()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Remove Housekeeping start").performClick()
        compose.onNodeWithText("Housekeeping start").assertDoesNotExist()
        compose.onNodeWithContentDescription("Remove Arrivals desk").performClick()
        waitFor("No saved sections yet.")
        assertTrue(repository().bookmarks().isEmpty())
    }

    @Test
    fun historyShowsTheLastPositionAndOpensIt() {
        compose.startApp()
        open("Reading history"); waitFor("No reading history yet.")
        // The progress is saved as block 10. History shows it as "block 11", one higher than the
        // stored index.
        repository().saveProgress(10)
        home(); open("Reading history")
        waitFor("Last read: block 11")
        click("Open last position")
        assertReaderAtHousekeeping()
    }

    @Test
    fun settingsChangeAndResetPreferencesClearDataAndShowCredits() {
        compose.startApp()
        repository().run { addBookmark(2, "Welcome desk"); saveProgress(10) }
        click("Settings")
        // The font slider is driven through its SetProgress action. 22 lies within the 14..28
        // bounds, so it is shown unchanged.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(22f) }
        waitFor("Font size: 22")
        click("Dark theme")
        compose.onNodeWithText("Dark theme").assertIsOn()
        // Both settings are already stored, without leaving the page.
        assertEquals(22 to true, repository().run { fontSize() to darkTheme() })
        compose.onNodeWithText("Content release: HI-MANUAL-2026.1").performScrollTo()
        compose.onNodeWithText("App version: ${BuildConfig.VERSION_NAME}").performScrollTo()
        compose.onNodeWithText("Reset preferences").performScrollTo().performClick()
        compose.onNodeWithText("Font size: 18").assertExists()
        compose.onNodeWithText("Dark theme").assertIsOff()
        compose.onNodeWithText("Clear bookmarks").performScrollTo().performClick()
        assertTrue(repository().bookmarks().isEmpty())
        compose.onNodeWithText("Reset reading progress").performScrollTo().performClick()
        compose.onNodeWithText("Show all").performScrollTo().performClick()
        compose.onNodeWithText("Engineering & Maintenance Standard").performScrollTo()
        compose.onNodeWithText("Show less").performScrollTo().performClick()
        compose.onNodeWithText("Engineering & Maintenance Standard").assertDoesNotExist()
        compose.onNodeWithText("Visit www.devstudio.example").performScrollTo().performClick()
        // Robolectric records the started intent instead of opening it, so its action and data are
        // checked here.
        val launched = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.devstudio.example", launched.action to launched.dataString)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the intent. The second click then makes the page show its no-browser
        // message.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Visit www.devstudio.example").performClick()
        waitFor("No browser is available.")
        // After "Reset reading progress", History is empty again.
        home(); open("Reading history")
        waitFor("No reading history yet.")
    }

    @Test
    fun searchFiltersByDepartmentShowsHitsAndOpensOneAndABlankQueryFindsNothing() {
        compose.startApp()
        compose.onNodeWithContentDescription("Search").performClick()
        val field = compose.onNode(hasSetTextAction())
        // A query of only spaces keeps the prompt rather than showing a no-matches message.
        field.performTextInput("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Type a word to search the manual.").assertExists()
        // The Housekeeping filter is chosen before the query is typed, so the first results are
        // already filtered.
        click("Housekeeping")
        field.performTextReplacement("guest")
        waitFor("guests asked")
        // One hit node carries the heading, the department and a part of the block text, so all
        // three matchers find the same node.
        compose.onNode(hasText("Room cleaning") and hasText("Housekeeping") and hasText("guests asked", substring = true)).assertExists()
        compose.onNodeWithText("Guest check-in").assertDoesNotExist()
        click("All departments")
        waitFor("Guest check-in")
        // Several blocks under "Guest check-in" match "guest", and each hit shows that heading.
        assertTrue(compose.onAllNodesWithText("Guest check-in").fetchSemanticsNodes().size >= 2)
        scrollTo("Breakfast service")
        field.performTextReplacement("zzqx")
        compose.waitForIdle()
        // The no-matches message quotes the query back.
        compose.onNodeWithText("No matches for \"zzqx\".").assertExists()
        field.performTextReplacement("guests")
        waitFor("guests asked")
        click("Room cleaning")
        assertReaderAtHousekeeping()
    }

    @Test
    fun trainingsHubOpensArticlesAndDailyLearning() {
        compose.startApp()
        click("Trainings"); click("Training Articles")
        waitFor("Training Articles can be attached")
        click("Trainings"); click("Daily SOP learning")
        waitFor("Demo content")
    }
}
