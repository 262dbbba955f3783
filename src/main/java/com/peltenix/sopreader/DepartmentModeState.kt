/*
 * The per-department mode row that initialize seeds: whether the department is in demo mode.
 */
package com.peltenix.sopreader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "department_modes")
data class DepartmentModeState(@PrimaryKey val departmentId: String, val demo: Boolean)
