/*
 * Drives the reader through MainActivity: opening it at a department, the contents sheet, the
 * bookmark, the text size and dark mode, the saved reading position and the image viewer with the
 * source information.
 */
package com.peltenix.sopreader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Home's list is lazy, so it is scrolled to the department before the click.
     */
    private fun openFrontOffice() {
        compose.startApp()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Front Office procedures"))
        compose.onNodeWithText("Front Office procedures").performClick()
        compose.waitForIdle()
    }

    /**
     * The indices passed here match the block numbers in ManualRepositoryTest, such as 9 for the
     * image and 16 for the table.
     */
    private fun scrollTo(index: Int) = compose.onNode(hasScrollToIndexAction()).performScrollToIndex(index)

    /**
     * The repository is closed even when the block throws, and the block's result is returned.
     */
    private fun <T> withRepository(block: ManualRepository.() -> T): T =
        ManualRepository(compose.activity).run { try { block() } finally { close() } }

    @Test
    fun departmentOpensTheReaderAtItsBlocksWithMarkersAndTables() {
        openFrontOffice()
        // "Front Office" appears more than once on the reader, so only the first match is checked.
        compose.onAllNodesWithText("Front Office").onFirst().assertExists()
        compose.onNodeWithText("Guest check-in").assertExists()
        compose.onNodeWithText("1.").assertExists()
        compose.onNodeWithText("Confirm the reservation and the guest's photo identification.").assertExists()
        scrollTo(13)
        // The three list markers must be shown once block 13 is in view.
        compose.onNodeWithText("\u2022").assertExists()
        compose.onNodeWithText("\u25e6").assertExists()
        compose.onNodeWithText("\u2713").assertExists()
        scrollTo(16)
        compose.onNodeWithText("Room status").assertExists()
        compose.onNodeWithText("Ready to sell").assertExists()
        compose.onNodeWithContentDescription("Search").performClick()
        // Search replaces the reader, so the table text is gone.
        compose.onNodeWithText("Room status").assertDoesNotExist()
    }

    @Test
    fun contentsSheetFiltersHeadingsAndJumpsToOne() {
        openFrontOffice()
        compose.onNodeWithText("Contents").performClick()
        compose.onNodeWithText("Table of contents").assertExists()
        // The department is picked by its selectable chip, which keeps it apart from any heading
        // text that reads the same.
        compose.onNode(hasText("Housekeeping") and isSelectable()).performClick()
        compose.onNodeWithText("Search contents").performTextInput("clean")
        compose.onNodeWithText("Breakfast service").assertDoesNotExist()
        // After the "clean" filter, only the chip still reads "Housekeeping".
        compose.onAllNodesWithText("Housekeeping").assertCountEquals(1)
        compose.onNodeWithText("Room cleaning").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Table of contents").assertDoesNotExist()
        // After the jump, "Room cleaning" appears twice: once as the heading in the list and once
        // as the label of the section being read.
        compose.onAllNodesWithText("Room cleaning").assertCountEquals(2)
        compose.onNodeWithText("Clean occupied rooms", substring = true).assertExists()
        compose.onNodeWithText("Guest check-in").assertDoesNotExist()
    }

    @Test
    fun lastShortSectionBecomesTheSectionBeingReadAndIsBookmarked() {
        openFrontOffice()
        compose.onNodeWithText("Contents").performClick()
        compose.onNodeWithText("Search contents").performTextInput("allergen")
        compose.onNodeWithText("Allergen requests").performClick()
        compose.waitForIdle()
        // The last section is short, yet after the jump it still becomes the section being read,
        // as the second occurrence shows.
        compose.onAllNodesWithText("Allergen requests").assertCountEquals(2)
        compose.onNodeWithContentDescription("Bookmark section").performClick()
        // The bookmark is stored under block 22, the heading block of that section.
        assertTrue(withRepository { isBookmarked(22) })
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Saved").performClick()
        compose.onNodeWithText("Allergen requests").assertExists()
    }

    @Test
    fun bookmarkToggledInTheReaderAppearsInSaved() {
        openFrontOffice()
        scrollTo(9)
        compose.onNodeWithContentDescription("Bookmark section").performClick()
        compose.onNodeWithContentDescription("Remove bookmark").assertExists()
        // Block 9 (the image) is in view, yet the bookmark is stored under block 8, the heading of
        // its "Lobby map" section.
        assertTrue(withRepository { isBookmarked(8) })
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Saved").performClick()
        compose.onNodeWithText("Lobby map").assertExists()
    }

    @Test
    fun textSizeAndDarkModeAreKept() {
        openFrontOffice()
        compose.onNodeWithText("Dark").performClick()
        // The toggle's label flips to the other theme.
        compose.onNodeWithText("Light").assertExists()
        compose.onNodeWithText("Text size").performClick()
        compose.onNodeWithText("24").performClick()
        compose.onNodeWithText("24").assertIsSelected()
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Guest check-in").fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // With size 24 chosen, the heading "Guest check-in" is laid out at 28sp.
        assertEquals(28.sp, layouts[0].layoutInput.style.fontSize)
        withRepository {
            assertEquals(24, fontSize())
            assertTrue(darkTheme())
        }
    }

    @Test
    fun readingPositionIsSavedOnLeavingAndContinued() {
        openFrontOffice()
        scrollTo(12)
        // A short swipe scrolls part of block 12 off the top, so the saved offset is above zero.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp(bottom - 20f, bottom - 70f, 1000) }
        compose.waitForIdle()
        val top = compose.onNodeWithText("Clean occupied rooms", substring = true).getUnclippedBoundsInRoot().top
        // The system back saves the position on leaving the reader. The repository is checked
        // after that.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        withRepository {
            assertEquals(12, progress())
            assertTrue(progressOffset() > 0)
        }
        compose.onNodeWithText("Continue reading").performClick()
        compose.waitForIdle()
        // Continue reading restores the same block and offset, so the text lands at the same pixel
        // top.
        assertEquals(top, compose.onNodeWithText("Clean occupied rooms", substring = true).getUnclippedBoundsInRoot().top)
    }

    @Test
    fun imageViewerAndSourceInformationOpenAndClose() {
        openFrontOffice()
        scrollTo(9)
        compose.onNodeWithContentDescription("Manual image lobby-map.png").performClick()
        compose.onNodeWithContentDescription("Enlarged manual image").assertExists()
        // The viewer's three buttons are pressed in turn by their labels. The last one closes the
        // viewer, as the next assert shows.
        compose.onNodeWithText("\u6269\u5927").performClick()
        compose.onNodeWithText("\u7f29\u5c0f").performClick()
        compose.onNodeWithText("\u5173\u95ed").performClick()
        compose.onNodeWithContentDescription("Enlarged manual image").assertDoesNotExist()
        compose.onNodeWithContentDescription("Source information").performClick()
        compose.onNodeWithText("Content release: HI-MANUAL-2026.1").assertExists()
        compose.onNodeWithText("Close").performClick()
        // Close dismisses the source information, so its release line disappears.
        compose.onNodeWithText("Content release: HI-MANUAL-2026.1").assertDoesNotExist()
    }
}
