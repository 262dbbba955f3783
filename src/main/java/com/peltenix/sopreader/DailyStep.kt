/*
 * Stores whether one numbered step was checked on a date within a cycle pass.
 */
package com.peltenix.sopreader

import androidx.room.Entity

@Entity(tableName = "daily_steps", primaryKeys = ["cycleId", "pass", "date", "step"])
data class DailyStep(val cycleId: String, val pass: Long, val date: String, val step: Int, val checked: Boolean)
