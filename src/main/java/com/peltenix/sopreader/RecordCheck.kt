/*
 * Saves a checklist step's checked state for today's pass, ignoring calls that fail validation.
 */
package com.peltenix.sopreader

import java.time.Clock

suspend fun LearningRepository.checkStep(
    expected: DailyDepartment,
    demo: Boolean,
    clock: Clock,
    index: Int,
    checked: Boolean
) {
    val current = validatedToday(expected, demo, clock) ?: return
    // Valid step indexes run from 0 until the checklist size, so a 5-step list accepts 0 to 4.
    if (index < 0 || index >= LearningRepository.checklist(requireNotNull(current.sop)).size) return
    val cycle = requireNotNull(current.cycle)
    dao.putStep(
        DailyStep(
            cycleId = cycle.cycleId,
            pass = current.slot.pass,
            date = current.date.toString(),
            step = index,
            checked = checked
        )
    )
}
