/*
 * Value record pairing a cycle, pass and date with a question and answer index.
 */
package com.peltenix.sopreader

data class QuizAnswer(
    val cycleId: String,
    val pass: Long,
    val date: String,
    val question: Int,
    val answer: Int,
)
