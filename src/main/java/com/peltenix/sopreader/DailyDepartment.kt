/*
 * Bundles everything a department shows for one date: its cycle, its rotation slot, its SOP and
 * that date's progress.
 */
package com.peltenix.sopreader

import java.time.LocalDate

/**
 * L'état complet d'un service pour UNE date donnée — le cycle, le slot de
 * rotation, le SOP, et la complétion de CETTE date.
 *
 * `cycle` et `sop` peuvent être null.
 *
 * `checkedSteps` porte les cases cochées des étapes du SOP.
 *
 * `answers` porte les réponses choisies — map stepNumber → index choisi.
 *
 * `newContentCount` = nombre de nouveaux contenus à signaler (0 par défaut).
 */
data class DailyDepartment(
    val department: LearningDepartment,
    val date: LocalDate,
    val cycle: DepartmentCycle?,
    val slot: RotationEngine.Slot,
    val sop: SopDocument?,
    val total: Int,
    val completedCount: Int,
    val completedToday: Boolean,
    val checkedSteps: Set<Int> = emptySet(),
    val answers: Map<Int, Int> = emptyMap(),
    val newContentCount: Int = 0
) {
    /**
     * True only when there is something to complete and the count has reached it. A total of 0
     * gives false even with 0 completed, and 5 completed against a total of 4 still counts as
     * done.
     */
    val allCompleted: Boolean get() = total > 0 && completedCount >= total
}
