/*
 * Test support. The app's Room database is a process-wide singleton that outlives one test's
 * application under Robolectric: FreshDatabase drops it before each test, so every test starts on
 * an empty store (declare it as @get:Rule(order = 0), before the compose rule, and build a
 * repository only once it has run). startApp skips the intro and waits until loading has reached
 * Home and Home has drawn today's learning, which otherwise moves its list under a test's tap.
 */
package com.peltenix.sopreader

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description

class FreshDatabase : TestWatcher() {
    override fun starting(description: Description) {
        val field = LearningDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as LearningDatabase?)?.close()
        field.set(null, null)
    }
}

fun AndroidComposeTestRule<*, *>.startApp() {
    // Compose's test dispatcher resumes the app's loading on the worker thread that read the
    // manual, and a state written there while the intro gives way to the spinner is at times never
    // recomposed, which a device, resuming on the main thread, never sees. The activity is then
    // made again.
    for (attempt in 1..3) {
        // The intro also finishes by itself, so Skip may already be gone.
        runCatching { onNodeWithText("Skip").performClick() }
        val loaded = runCatching { waitUntil(10_000) { onAllNodesWithText("Preparing the bundled manual…").fetchSemanticsNodes().isEmpty() } }
        if (loaded.isSuccess) break
        if (attempt == 3) loaded.getOrThrow()
        (activityRule as ActivityScenarioRule<*>).scenario.recreate()
    }
    awaitTodaysLearning()
}

/**
 * Home draws today's learning once it is loaded, after the rest of its list; waits for it, then
 * scrolls to the top. Tests that come back to Home also wait for it before leaving again, so no
 * learning transaction is left running on Room's thread, where Compose's test dispatcher would
 * resume Home's effect.
 */
fun AndroidComposeTestRule<*, *>.awaitTodaysLearning() {
    waitUntil(10_000) {
        onAllNodesWithText("Today's learning").fetchSemanticsNodes().isNotEmpty() ||
            runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Today's learning")) }.isSuccess
    }
    onNode(hasScrollToIndexAction()).performScrollToIndex(0)
    waitForIdle()
}
