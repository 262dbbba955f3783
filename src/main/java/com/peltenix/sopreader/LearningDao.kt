/*
 * Room data-access interface for the learning store: SOP documents and their pins, department
 * cycles, and quiz answers, daily completions and daily steps. Progress queries are scoped by
 * cycleId and pass, and answers and steps also by a date string.
 */
package com.peltenix.sopreader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LearningDao {
    /**
     * Lowest rotationOrder comes first, as a rotation runs, and rows with equal orders fall back to
     * key order, so the listing is stable.
     */
    @Query("SELECT * FROM documents ORDER BY rotationOrder ASC, key ASC")
    suspend fun documents(): List<SopDocument>

    @Query("SELECT * FROM documents WHERE key = :key")
    suspend fun document(key: String): SopDocument?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDocuments(documents: List<SopDocument>)

    /**
     * Relabels every official row as archived in one statement instead of deleting it, so those
     * documents still come back from documents() and document(key).
     */
    @Query("UPDATE documents SET dataset = 'archived' WHERE dataset = 'official'")
    suspend fun archiveOfficial()

    /**
     * DISTINCT collapses repeated pins of one key, and the Flow emits again whenever pinned_sops
     * changes.
     */
    @Query("SELECT DISTINCT sopKey FROM pinned_sops")
    fun pinnedKeys(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun pin(pin: PinnedSop)

    /**
     * Removes every row for the key, so duplicate pins all go.
     */
    @Query("DELETE FROM pinned_sops WHERE sopKey = :key")
    suspend fun unpin(key: String)

    @Query("SELECT * FROM department_cycles WHERE departmentKey = :key")
    suspend fun cycle(key: String): DepartmentCycle?

    @Query("UPDATE department_cycles SET repeat = :repeat WHERE departmentKey = :key")
    suspend fun setRepeat(key: String, repeat: Boolean)

    /**
     * The default conflict strategy aborts, so a clashing row throws; the call returns the new
     * rowId.
     */
    @Insert
    suspend fun insertCycle(cycle: DepartmentCycle): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceCycle(cycle: DepartmentCycle)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun answer(answer: QuizAnswer): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun complete(completion: DailyCompletion): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putStep(step: DailyStep)

    @Query("UPDATE department_cycles SET seenKeysJson = :seenKeysJson WHERE cycleId = :cycleId")
    suspend fun updateCycleProgress(cycleId: String, seenKeysJson: String)

    /**
     * A department's mode row is seeded once; a stored row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun seedDepartment(mode: DepartmentModeState)

    @Query("SELECT * FROM quiz_answers WHERE cycleId = :id AND pass = :pass AND date = :date")
    suspend fun answers(id: String, pass: Long, date: String): List<QuizAnswer>

    @Query("SELECT * FROM daily_completions WHERE cycleId = :id AND pass = :pass")
    suspend fun completions(id: String, pass: Long): List<DailyCompletion>

    @Query("SELECT * FROM daily_steps WHERE cycleId = :id AND pass = :pass AND date = :date")
    suspend fun steps(id: String, pass: Long, date: String): List<DailyStep>
}
