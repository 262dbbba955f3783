/*
 * Starts a new learning cycle for one department, but only when today's slot has ended, the cycle
 * is not a repeat, and eligible documents exist whose keys the cycle has not yet seen. Returns
 * whether a new cycle was written.
 */
package com.peltenix.sopreader

import java.time.Clock
import java.util.UUID

import org.json.JSONArray

internal suspend fun startNewContentCheck(
    clock: Clock,
    repository: LearningRepository,
    department: LearningDepartment,
    demo: Boolean,
): Boolean {
    val today = RotationEngine.today(clock)
    val current = repository.state(department, demo, today)
    val old = current.cycle ?: return false
    if (!current.slot.ended || old.repeat) return false
    val previousKeys = LearningRepository.stringList(old.seenKeysJson)
    val newDocs = repository.dao.documents().filter { it.departmentId == department.id && it.eligible(demo) && it.key !in previousKeys }
    if (newDocs.isEmpty()) return false
    // The new cycle lists only the new keys, while the seen keys grow to old plus new, so each
    // document joins a cycle only once.
    repository.dao.replaceCycle(DepartmentCycle(old.departmentKey, UUID.randomUUID().toString(), today.toString(), JSONArray(newDocs.map { it.key }).toString(), seenKeysJson = JSONArray(previousKeys + newDocs.map { it.key }).toString()))
    return true
}
