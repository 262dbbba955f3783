/*
 * Builds today's state for every department, in the order of departments.
 */
package com.peltenix.sopreader

import java.time.LocalDate

suspend fun LearningRepository.dashboard(demo: Boolean, today: LocalDate): List<DailyDepartment> {
    return departments.map { department ->
        state(department, demo, today)
    }
}
