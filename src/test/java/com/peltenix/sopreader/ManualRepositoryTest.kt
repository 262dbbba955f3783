/*
 * The manual store through ManualRepository as the app creates it, on the app's SQLite database:
 * the bundled import and its re-import, search, bookmarks, progress and preferences.
 */
package com.peltenix.sopreader

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = ManualRepository(context)

    @Test
    fun theBundledManualIsImportedOnFirstOpen() {
        // Each test gets a new instance, so this read runs on the repository built at
        // construction. The asserts fix the bundled import at 24 blocks. The first constructor
        // value of each block equals its list position, so blocks[i] holds block i.
        val blocks = repository.blocks()
        assertEquals(24, blocks.size)
        assertEquals(ManualBlock(3, "heading", "Guest check-in", "Heading2", 2), blocks[3])
        assertEquals("1.", blocks[5].listLabel)
        assertEquals(listOf("lobby-map.png"), blocks[9].images)
        // rows[2] is the third table row, with its cells in column order.
        assertEquals(listOf("Vacant dirty", "VD", "Clean before sale"), blocks[16].rows[2])
        // Each department maps to the block where it starts. Blocks run 0..23, so Food & Beverage
        // covers 17..23, the range the department-filtered search checks below.
        assertEquals(listOf("Front Office" to 2, "Housekeeping" to 10, "Food & Beverage" to 17), repository.departments().map { it.name to it.blockIndex })
        assertEquals("HI-MANUAL-2026.1", repository.releaseId())
        // Truncated JSON and a null input both yield null rather than an exception.
        assertNull(parseManualJsonOrNull("{\"blocks\": ["))
        assertNull(parseManualJsonOrNull(null))
    }

    @Test
    fun anotherReleaseIsImportedAgainAndMovesProgressAndBookmarks() {
        // Progress (block 12, offset 40) and a bookmark are written first. The repository is then
        // closed, so its connection is released before the file is edited directly below.
        repository.saveProgress(12, 40)
        repository.addBookmark(12, "Room cleaning")
        repository.close()
        // The stored content stands for an older release in which that text sat at block 5.
        SQLiteDatabase.openDatabase(context.getDatabasePath("naflet_manual.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("UPDATE user_state SET value = 'HI-MANUAL-2025.4' WHERE key = 'release_id'")
            // Progress and every bookmark are moved to block 5. Block 12's current text is copied
            // into block 5, so the stored block 5 reads like the section that now sits at block
            // 12.
            db.execSQL("UPDATE user_state SET value = '5' WHERE key = 'progress'")
            db.execSQL("UPDATE bookmarks SET block_index = 5")
            db.execSQL("UPDATE content_blocks SET text = (SELECT text FROM content_blocks WHERE block_index = 12) WHERE block_index = 5")
        }
        // A new repository reads the edited file. Its stored release id now differs from the
        // bundled one.
        val reopened = ManualRepository(context)
        assertEquals("HI-MANUAL-2026.1", reopened.releaseId())
        // Progress follows the text from block 5 to block 12, but the offset is expected back at 0
        // rather than the 40 saved earlier.
        assertEquals(12, reopened.progress())
        assertEquals(0, reopened.progressOffset())
        assertEquals(listOf(SavedSection(12, "Room cleaning")), reopened.bookmarks())
        // Block 5 is expected to hold the bundled text again, so the copied text was replaced by
        // the new import.
        assertEquals("Confirm the reservation and the guest's photo identification.", reopened.blocks()[5].text)
    }

    @Test
    fun searchMatchesPrefixesFallsBackToSubstringsAndKeepsToADepartment() {
        // Block 7's text holds "luggage" but not "front". The single hit shows the word "front" is
        // matched against the department name "Front Office", and that every word must match.
        val hits = repository.search("front luggage")
        assertEquals(listOf(7), hits.map { it.blockIndex })
        // The hit carries the heading above the block (block 3's "Guest check-in"), the department
        // and the block text.
        assertEquals(SearchHit(7, "Guest check-in", "Front Office", "Hand over the key card and offer help with the luggage."), hits[0])
        assertEquals(listOf(20), repository.search("coffee tea").map { it.blockIndex })
        // "identif" matches only as the start of a word.
        assertEquals(listOf(5), repository.search("photo identif").map { it.blockIndex })
        // "ccupied" starts no word, so block 12 is found only by the substring fallback.
        assertEquals(listOf(12), repository.search("ccupied room").map { it.blockIndex })
        // With a department filter, every hit must lie in that department's block range, 17..23.
        assertTrue(repository.search("guest", "Food & Beverage").all { it.blockIndex in 17..23 && it.department == "Food & Beverage" })
        assertEquals(listOf(23), repository.search("chef", "Food & Beverage").map { it.blockIndex })
        assertTrue(repository.search("chef", "Housekeeping").isEmpty())
        // An unknown department name yields no hits rather than all of them.
        assertTrue(repository.search("chef", "Spa").isEmpty())
        // A query of only spaces yields nothing instead of matching every block.
        assertTrue(repository.search("   ").isEmpty())
    }

    @Test
    fun bookmarksAreAddedEditedSortedAndRemoved() {
        repository.addBookmark(18, "breakfast service")
        repository.addBookmark(3, "Check-in")
        // setBookmark(true) adds block 0's entry, which appears last in the list below.
        repository.setBookmark(true)
        assertTrue(repository.bookmark())
        // The title is trimmed of surrounding spaces before it is stored, and the note is kept.
        repository.editBookmark(18, "  Breakfast  ", "Ask about allergens")
        // The expected order puts the just-edited block 18 first, then 3, then the block 0 entry.
        assertEquals(listOf(SavedSection(18, "Breakfast", "Ask about allergens"), SavedSection(3, "Check-in"), SavedSection(0, "Example Inn Standard Manual")), repository.bookmarks())
        repository.removeBookmark(3)
        assertFalse(repository.isBookmarked(3))
        repository.setBookmark(false)
        // Removing 3 and calling setBookmark(false) leave only block 18, so the false call drops
        // the block 0 entry.
        assertEquals(listOf(18), repository.bookmarks().map { it.blockIndex })
        repository.clearBookmarks()
        assertTrue(repository.bookmarks().isEmpty())
    }

    @Test
    fun progressIsSavedAndReset() {
        assertFalse(repository.hasHistory())
        // Negative block and offset values are stored as 0.
        repository.saveProgress(-3, -1)
        assertEquals(0, repository.progress())
        repository.saveProgress(20, 35)
        assertTrue(repository.hasHistory())
        assertEquals(20, repository.progress())
        assertEquals(35, repository.progressOffset())
        // The reset clears both values and makes hasHistory false again.
        repository.resetProgress()
        assertFalse(repository.hasHistory())
        assertEquals(0, repository.progress())
        assertEquals(0, repository.progressOffset())
    }

    @Test
    fun preferencesAreKeptWithinBoundsAndReset() {
        // The default size is 18. Stored sizes are clamped to 14..28, so 40 becomes 28 and 3
        // becomes 14.
        assertEquals(18, repository.fontSize())
        repository.setFontSize(40)
        assertEquals(28, repository.fontSize())
        repository.setFontSize(3)
        assertEquals(14, repository.fontSize())
        repository.setDarkTheme(true)
        assertTrue(repository.darkTheme())
        // The reset restores both the default size and the light theme.
        repository.resetPreferences()
        assertEquals(18, repository.fontSize())
        assertFalse(repository.darkTheme())
    }
}
