/*
 * Describes a department's SOP rotation cycle, with its SOP keys stored as JSON text.
 */
package com.peltenix.sopreader

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unless it is given, seenKeysJson starts as the same JSON as sopKeysJson.
 */
@Entity(tableName = "department_cycles")
data class DepartmentCycle(
    @PrimaryKey val departmentKey: String,
    val cycleId: String,
    val startDate: String,
    val sopKeysJson: String,
    val repeat: Boolean = false,
    val seenKeysJson: String = sopKeysJson
)
