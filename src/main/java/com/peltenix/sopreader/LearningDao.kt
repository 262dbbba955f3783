/*
 * Room data-access interface for the learning store: SOP documents and their pins, department
 * cycles, and per-user quiz answers, daily completions and daily steps. Progress queries are
 * scoped by userId and cycleId (passed as pass), and answers and steps also by a date string.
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
     * Highest sourceVersion comes first, and rows with equal versions fall back to key order, so
     * the listing is stable.
     */
    @Query("SELECT * FROM documents ORDER BY sourceVersion DESC, key ASC")
    suspend fun documents(): List<SopDocument>

    @Query("SELECT * FROM documents WHERE key = :key")
    suspend fun document(key: String): SopDocument?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDocuments(documents: List<SopDocument>)

    /**
     * Relabels every OFFICIAL row as ARCHIVED in one statement instead of deleting it, so those
     * documents still come back from documents() and document(key).
     */
    @Query("UPDATE documents SET source = 'ARCHIVED' WHERE source = 'OFFICIAL'")
    suspend fun archiveOfficial()

    /**
     * DISTINCT collapses repeated pins of one key, and the Flow emits again whenever pinned_sops
     * changes.
     */
    @Query("SELECT DISTINCT pinnedKey FROM pinned_sops")
    fun pinnedKeys(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun pin(pin: PinnedSop)

    /**
     * Removes every row for the key, so duplicate pins all go.
     */
    @Query("DELETE FROM pinned_sops WHERE pinnedKey = :key")
    suspend fun unpin(key: String)

    @Query("SELECT * FROM department_cycles WHERE key = :key")
    suspend fun cycle(key: String): DepartmentCycle?

    @Query("UPDATE documents SET repeatDaily = :repeat WHERE key = :key")
    suspend fun setRepeat(key: String, repeat: Boolean)

    /**
     * The default conflict strategy aborts, so a clashing row throws; the call returns the new
     * rowId.
     */
    @Insert
    suspend fun insertCycle(cycle: DepartmentCycle): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceCycle(cycle: DepartmentCycle)

    @Insert
    suspend fun answer(answer: QuizAnswer): Long

    @Insert
    suspend fun complete(completion: DailyCompletion): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putStep(step: DailyStep)

    @Query("SELECT * FROM quiz_answers WHERE userId = :id AND cycleId = :pass AND date = :date")
    suspend fun answers(id: String, pass: Long, date: String): List<QuizAnswer>

    @Query("SELECT * FROM daily_completions WHERE userId = :id AND cycleId = :pass")
    suspend fun completions(id: String, pass: Long): List<DailyCompletion>

    @Query("SELECT * FROM daily_steps WHERE userId = :id AND cycleId = :pass AND date = :date")
    suspend fun steps(id: String, pass: Long, date: String): List<DailyStep>
}
