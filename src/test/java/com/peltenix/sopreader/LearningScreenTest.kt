/*
 * Daily SOP learning through MainActivity on the real date: the dashboard with releases and
 * source status, a ticked step, an answer and a completion kept across reopening, opening at the
 * department Home chose, demo mode, repeat and new content on an ended rotation, and pinning.
 */
package com.peltenix.sopreader

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs MainActivity on the real date with no fixed clock, so the SOP shown is whatever the
 * rotation gives for today.
 */
@RunWith(RobolectricTestRunner::class)
class LearningScreenTest {
    /**
     * Order 0 runs before the compose rule launches the activity, so the app never opens the
     * previous test's database.
     */
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openLearning() {
        compose.onNodeWithText("Trainings").performClick()
        compose.onNodeWithText("Daily SOP learning").performClick()
    }

    /**
     * Matches text only inside the node tagged with the department id. The match is exact unless
     * substring is set, so the same text in another department's card does not count.
     */
    private fun card(department: String, text: String, substring: Boolean = false) =
        hasText(text, substring) and hasAnyAncestor(hasTestTag(department))

    // Waits (reads and writes run off the main thread) until the list can scroll to the node.
    private fun show(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no node matches. runCatching turns that into false, so
        // waitUntil keeps retrying until the 10-second limit.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    private fun show(text: String) = show(hasText(text, substring = true))

    private fun gone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // Succeeds as soon as a scroll attempt throws, which happens once no matching node is left
        // to reach.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isFailure
    }

    private fun tap(matcher: SemanticsMatcher) {
        // show only waits until the node exists. performScrollTo then brings that exact node on
        // screen before the click.
        show(matcher)
        compose.onNode(matcher).performScrollTo().performClick()
    }

    @Test
    fun theDashboardShowsTodaysSopAndKeepsAStepAnAnswerAndTheCompletionAfterReopening() {
        compose.startApp()
        openLearning()
        show(card("front-office", "FO-001 • Guest check-in"))
        show(card("front-office", "Amharic (reviewed by Selam T.)"))
        show(card("food-beverage", "FB-001 • Breakfast table service"))
        show(card("food-beverage", "Completed 0 of 1"))
        show(card("kitchen", "KIT-001 • Cold room temperature check"))
        show("2026.1 • 2026-03-01")
        show("Official SOPs are approved by the Quality Office.")
        // Only the 2026.1 release is listed.
        gone(hasText("2026.2", substring = true))
        tap(card("food-beverage", "Offer a hot drink within two minutes"))
        tap(card("food-beverage", "When every guest has finished"))
        show(card("food-beverage", "Correct"))
        show(card("food-beverage", "Clearing early hurries the other guests."))
        tap(card("food-beverage", "Mark as completed"))
        show(card("food-beverage", "Today's SOP is completed"))
        // Leaving and reopening learning reloads from the store. The ticked step, the chosen
        // answer and the completion checked below must therefore come from what was saved.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        openLearning()
        show(card("food-beverage", "Offer a hot drink within two minutes"))
        // The step shows as a toggled-on node and the answer as a selected one.
        compose.onNode(card("food-beverage", "Offer a hot drink within two minutes")).assertIsOn()
        show(card("food-beverage", "When every guest has finished"))
        compose.onNode(card("food-beverage", "When every guest has finished")).assertIsSelected()
        show(card("food-beverage", "Completed 1 of 1"))
        show(card("food-beverage", "All SOPs of this cycle are completed"))
        show(card("food-beverage", "Today's SOP is completed"))
        // Completion is per department, so kitchen still offers its own.
        show(card("kitchen", "Mark as completed"))
    }

    @Test
    fun todaysSopChosenOnHomeOpensLearningAtItsDepartment() {
        compose.startApp()
        // Home writes the code with a middle dot and the learning card with a bullet. Tapping the
        // Home entry must open learning with the kitchen card on screen.
        tap(hasText("KIT-001 · Cold room temperature check"))
        compose.waitUntil(10_000) { runCatching { compose.onNode(card("kitchen", "Kitchen")).assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun theDemoSwitchShowsDemoContentInsteadOfTheOfficialSops() {
        compose.startApp()
        openLearning()
        show(card("food-beverage", "FB-001 • Breakfast table service"))
        tap(hasText("Demo content"))
        show(card("food-beverage", "DEMO-FB-01 • Demo reading exercise 01"))
        show(card("food-beverage", "DEMONSTRATION ONLY — this is not an official hotel SOP.", substring = true))
        show(card("kitchen", "DEMO-KIT-01 • Demo reading exercise 01"))
        gone(hasText("FB-001 • Breakfast table service"))
    }

    @Test
    fun anEndedRotationCanBeRepeatedOrStartedOnNewContent() {
        compose.startApp()
        // A kitchen cycle that began ten days ago with one SOP has ended, and KIT-001 is not yet
        // among its seen keys, so it counts as new content.
        runBlocking {
            // Runs after startApp, through the process-wide instance the app already opened, so
            // learning reads this replaced cycle when it is opened below.
            LearningDatabase.get(ApplicationProvider.getApplicationContext()).dao().replaceCycle(
                DepartmentCycle("official:kitchen", "old", LocalDate.now().minusDays(10).toString(), "[\"KIT-001@1\"]", seenKeysJson = "[]")
            )
        }
        openLearning()
        show(card("kitchen", "The rotation has ended"))
        show(card("kitchen", "1 new revisions available"))
        // Repeat shows KIT-001 again with the switch on. Switching it off returns to the ended
        // rotation.
        tap(card("kitchen", "Repeat the rotation"))
        show(card("kitchen", "KIT-001 • Cold room temperature check"))
        compose.onNode(card("kitchen", "Repeat the rotation")).assertIsOn()
        tap(card("kitchen", "Repeat the rotation"))
        show(card("kitchen", "The rotation has ended"))
        // Starting new content gives a fresh one-SOP cycle, and the ended notice goes away.
        tap(card("kitchen", "Start new content"))
        show(card("kitchen", "KIT-001 • Cold room temperature check"))
        show(card("kitchen", "Completed 0 of 1"))
        gone(hasText("The rotation has ended"))
    }

    @Test
    fun pinningTodaysSopListsItByTitleAndUnpinningRemovesIt() {
        compose.startApp()
        openLearning()
        // Pinning lists the SOP by its title alone, and unpinning empties the list again.
        tap(card("kitchen", "Pin"))
        show(card("kitchen", "Unpin"))
        show(hasText("Cold room temperature check"))
        tap(card("kitchen", "Unpin"))
        show("No pinned SOPs")
        gone(hasText("Cold room temperature check"))
    }
}
