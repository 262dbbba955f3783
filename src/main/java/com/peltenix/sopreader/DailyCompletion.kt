/*
 * Records that one SOP was completed on a date within a cycle pass.
 */
package com.peltenix.sopreader

import androidx.room.Entity

@Entity(tableName = "daily_completions", primaryKeys = ["cycleId", "pass", "sopKey"])
data class DailyCompletion(val cycleId: String, val pass: Long, val date: String, val sopKey: String, val completedAt: Long)
