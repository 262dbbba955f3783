/*
 * Value record pairing a cycle, pass and date with a question and answer index.
 */
package com.peltenix.sopreader

import androidx.room.Entity

@Entity(tableName = "quiz_answers", primaryKeys = ["cycleId", "pass", "date", "question"])
data class QuizAnswer(
    val cycleId: String,
    val pass: Long,
    val date: String,
    val question: Int,
    val answer: Int,
)
