/*
 * Marks today's pass complete and reports whether the write took effect.
 */
package com.peltenix.sopreader

import java.time.Clock

suspend fun LearningRepository.complete(
    expected: DailyDepartment,
    demo: Boolean,
    clock: Clock
): Boolean {
    val current = validatedToday(expected, demo, clock) ?: return false
    val cycle = requireNotNull(current.cycle)
    val result = dao.complete(
        DailyCompletion(
            cycleId = cycle.cycleId,
            pass = current.slot.pass,
            date = current.date.toString(),
            sopKey = requireNotNull(current.sop).key,
            completedAt = clock.millis()
        )
    )
    // A -1 result from the DAO is reported as false, the same as a failed validation.
    return result != -1L
}
