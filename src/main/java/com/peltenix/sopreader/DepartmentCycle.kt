/*
 * Describes a department's SOP rotation cycle, with its SOP keys stored as JSON text.
 */
package com.peltenix.sopreader

/**
 * Unless it is given, seenKeysJson starts as the same JSON as sopKeysJson.
 */
data class DepartmentCycle(
    val departmentKey: String,
    val cycleId: String,
    val startDate: String,
    val sopKeysJson: String,
    val repeat: Boolean = false,
    val seenKeysJson: String = sopKeysJson
)
