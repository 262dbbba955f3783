/*
 * The learning store through LearningRepository as the app builds it, on a real Room database:
 * the catalog and its refusals, the daily state and its writes, rotation, repeat, new content
 * and pins.
 */
package com.peltenix.sopreader

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context, its assets and SQLite, so the real Room database
 * runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LearningRepositoryTest {
    /**
     * The repository below is lazy, so it is first built inside a test, after this rule has
     * dropped the old database.
     */
    @get:Rule
    val fresh = FreshDatabase()

    private val repository by lazy { LearningRepository(ApplicationProvider.getApplicationContext()) }
    /**
     * Taken as the first day of the official rotations. On it front-office gives its first key,
     * the next day its second, and the day after that none.
     */
    private val start = LocalDate.of(2026, 12, 1)

    /**
     * Fixes the clock at UTC midnight of the given day, so every write judges today the same way
     * whatever the host's zone.
     */
    private fun clock(day: LocalDate) = Clock.fixed(day.atStartOfDay().toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
    /**
     * single throws unless exactly one department has the id, so a missing or doubled department
     * fails the test.
     */
    private fun state(day: LocalDate, id: String = "front-office", demo: Boolean = false) =
        runBlocking { repository.dashboard(demo, day).single { it.department.id == id } }

    @Test
    fun initializeStoresTheOfficialSetAndTheDemoDocuments() = runBlocking {
        val official = repository.dashboard(false, start)
        assertEquals(listOf("front-office", "housekeeping", "food-beverage", "kitchen"), official.map { it.department.id })
        assertEquals(2, official[0].total)
        assertEquals("HK-001@1", official[1].sop?.key)
        assertEquals("Selam T.", repository.document("FO-001@2")?.translationReviewer)
        assertFalse(repository.document("FO-001@1")!!.eligible(false))
        val documents = repository.dao.documents()
        // Seven plus 47 documents are stored, and exactly 47 are eligible in demo mode. That
        // matches the demo totals 0 + 0 + 30 + 17 = 47.
        assertEquals(7 + 47, documents.size)
        assertEquals(47, documents.count { it.eligible(true) })
        val demo = repository.dashboard(true, start)
        assertEquals(listOf(0, 0, 30, 17), demo.map { it.total })
        assertEquals("DEMO-FB-01@1", demo[2].sop?.key)
        assertTrue(demo[2].sop!!.english.startsWith("DEMONSTRATION ONLY"))
        assertEquals(listOf("2026.1 • 2026-03-01\nApproval: QA-2026-014\nFirst official SOP set for Front Office, Housekeeping, Food & Beverage and Kitchen."), repository.releases())
        assertTrue(repository.sourceStatus.isNotBlank())
    }

    @Test
    fun aBadCatalogIsRefusedAndWritesNothing() = runBlocking {
        val asset = ApplicationProvider.getApplicationContext<Context>().assets.open("sop_catalog.json").bufferedReader().readText()
        // Each call edits a fresh parse of the bundled catalog. It then uses reflection to swap a
        // new repository's lazy catalog, through its catalog$delegate field, for the edited copy,
        // so initialize checks that copy and must throw IllegalArgumentException.
        fun refused(change: (JSONObject) -> Unit) {
            val catalog = JSONObject(asset).also(change)
            val other = LearningRepository(ApplicationProvider.getApplicationContext())
            LearningRepository::class.java.getDeclaredField("catalog\$delegate").apply { isAccessible = true }.set(other, lazyOf(catalog))
            assertThrows(IllegalArgumentException::class.java) { runBlocking { other.initialize() } }
        }
        fun document(catalog: JSONObject, index: Int) = catalog.getJSONArray("documents").getJSONObject(index)
        // Each edit changes one field or appends a copy of an existing document or department id,
        // and each must be refused on its own.
        refused { document(it, 3).put("departmentId", "spa") }
        refused { document(it, 1).put("translationReviewer", "") }
        refused { document(it, 0).put("status", "APPROVED") }
        refused { it.getJSONArray("documents").put(document(it, 2)) }
        refused { document(it, 2).getJSONArray("quiz").getJSONObject(0).put("correct", 2) }
        refused { document(it, 2).put("status", "PUBLISHED") }
        refused { it.getJSONArray("departments").put(JSONObject().put("id", "kitchen").put("name", "Kitchen 2")) }
        // None of the seven refused runs left a document in the shared store.
        assertTrue(repository.dao.documents().isEmpty())
        repository.initialize()
        val stored = repository.dao.document("FO-002@1")!!
        // A stored key sent again with changed English text is refused. The same key with only a
        // new approval reference is accepted and stored.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.initialize(listOf(stored.copy(english = "Changed text"))) } }
        repository.initialize(listOf(stored.copy(approvalReference = "QA-2026-099")))
        assertEquals("QA-2026-099", repository.document("FO-002@1")?.approvalReference)
    }

    @Test
    fun progressIsStoredAndAStaleStateIsRefused() = runBlocking {
        val today = state(start)
        val clock = clock(start)
        // Trace: steps 0 and 1 are ticked, then 1 is unticked, then 9 is ticked, which leaves {0},
        // so index 9 is ignored. Answers 1, then 0, then 7 for question 0 leave 0 to 0. Completing
        // twice on one day returns true both times but counts once.
        repository.checkStep(today, false, 0, true, clock)
        repository.checkStep(today, false, 1, true, clock)
        repository.checkStep(today, false, 1, false, clock)
        repository.checkStep(today, false, 9, true, clock)
        repository.answer(today, false, 0, 1, clock)
        repository.answer(today, false, 0, 0, clock)
        repository.answer(today, false, 0, 7, clock)
        assertTrue(repository.complete(today, false, clock))
        assertTrue(repository.complete(today, false, clock))
        val after = state(start)
        assertEquals(setOf(0), after.checkedSteps)
        assertEquals(mapOf(0 to 0), after.answers)
        assertEquals(1, after.completedCount)
        assertTrue(after.completedToday)
        val tomorrow = clock(start.plusDays(1))
        // Under tomorrow's clock, yesterday's state can no longer be completed, and ticking a step
        // through it writes nothing to the new day.
        assertFalse(repository.complete(today, false, tomorrow))
        repository.checkStep(today, false, 0, true, tomorrow)
        val next = state(start.plusDays(1))
        assertEquals(emptySet<Int>(), next.checkedSteps)
        assertFalse(next.completedToday)
        // A current state carrying another SOP is refused too. Only the matching state completes,
        // after which every SOP of the cycle is done.
        assertFalse(repository.complete(next.copy(sop = today.sop), false, tomorrow))
        assertTrue(repository.complete(next, false, tomorrow))
        assertTrue(state(start.plusDays(1)).allCompleted)
    }

    @Test
    fun theRotationEndsOrRepeatsWithANewPass() = runBlocking {
        val keys = LearningRepository.stringList(state(start).cycle!!.sopKeysJson)
        assertEquals(listOf("FO-001@2", "FO-002@1"), keys)
        assertEquals(keys[1], state(start.plusDays(1)).sop?.key)
        // Two keys cover two days, so on the third day the slot has ended with no SOP. The day
        // before the cycle start has no SOP either.
        val ended = state(start.plusDays(2))
        assertTrue(ended.slot.ended)
        assertNull(ended.sop)
        assertNull(state(start.minusDays(1)).sop)
        // With repeat on, day offset 3 gives pass 1 on the second key, and the completion count
        // starts again at 0.
        repository.setRepeat(LearningDepartment("front-office", "Front Office"), false, true)
        val repeated = state(start.plusDays(3))
        assertEquals(1L, repeated.slot.pass)
        assertEquals(keys[1], repeated.sop?.key)
        assertEquals(0, repeated.completedCount)
        // Demo front-office has total 0, and no cycle is made for it.
        assertNull(state(start, "front-office", demo = true).cycle)
    }

    @Test
    fun newContentStartsOnlyAfterTheRotationEnded() = runBlocking {
        val department = LearningDepartment("kitchen", "Kitchen")
        val first = state(start, "kitchen")
        val added = first.sop!!.copy(key = "KIT-002@1", code = "KIT-002", title = "Knife storage")
        // A copy of KIT-001 under a new key is written straight through the DAO, bypassing
        // initialize, and counts as one new revision.
        repository.dao.putDocuments(listOf(added))
        assertEquals(1, state(start, "kitchen").newContentCount)
        // New content is refused on day 0 while the rotation runs, and on day 5 while repeat is
        // on. With repeat off it starts a cycle holding only the new key. On day 9 it is refused
        // again, with no new content left.
        assertFalse(repository.startNewContent(department, false, clock(start)))
        repository.setRepeat(department, false, true)
        assertFalse(repository.startNewContent(department, false, clock(start.plusDays(5))))
        repository.setRepeat(department, false, false)
        assertTrue(repository.startNewContent(department, false, clock(start.plusDays(5))))
        val next = state(start.plusDays(5), "kitchen")
        assertEquals("KIT-002@1", next.sop?.key)
        assertEquals(1, next.total)
        assertEquals(0, next.newContentCount)
        assertFalse(repository.startNewContent(department, false, clock(start.plusDays(9))))
    }

    @Test
    fun pinsAreAddedAndRemoved() = runBlocking {
        repository.pin("FO-002@1", true)
        repository.pin("HK-001@1", true)
        // first() takes the flow's current list. The two-pin check compares as a set because order
        // is not asserted there.
        assertEquals(setOf("FO-002@1", "HK-001@1"), repository.pinnedKeys.first().toSet())
        repository.pin("FO-002@1", false)
        assertEquals(listOf("HK-001@1"), repository.pinnedKeys.first())
    }

    @Test
    fun aStoreFromAnOlderVersionOpensAndIsSeededAgain() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Creates the store file with user version 5 before the repository first opens it. The
        // repository must still open that file and seed the official set.
        context.openOrCreateDatabase("naflet_learning.db", Context.MODE_PRIVATE, null).use { it.version = 5 }
        assertEquals("FO-001@2", state(start).sop?.key)
    }
}
