/*
 * Stores one quiz answer for today's pass, keyed by cycle, pass, date and question index; any
 * invalid input returns without writing.
 */
package com.peltenix.sopreader

import java.time.Clock

suspend fun LearningRepository.answer(
    expected: DailyDepartment,
    demo: Boolean,
    clock: Clock,
    question: Int,
    answer: Int
) {
    val current = validatedToday(expected, demo, clock) ?: return
    val sop = requireNotNull(current.sop)
    // getOrNull turns an out-of-range question index into a silent no-op.
    val quiz = LearningRepository.questions(sop).getOrNull(question) ?: return
    if (answer !in quiz.options.indices) return
    val cycle = requireNotNull(current.cycle)
    dao.answer(
        QuizAnswer(
            cycleId = cycle.cycleId,
            pass = current.slot.pass,
            date = current.date.toString(),
            question = question,
            answer = answer
        )
    )
}
