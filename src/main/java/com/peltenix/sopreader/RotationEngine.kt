/*
 * Maps a start date and item count onto today's rotation slot, and decides whether status,
 * approval fields and dataset admit a document in demo or official mode.
 */
package com.peltenix.sopreader

import java.time.Clock
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object RotationEngine {
    data class Slot(
        val index: Int?,
        val pass: Long,
        val elapsedDays: Long,
        val daysUntilNewContent: Long,
        val ended: Boolean,
    )

    fun today(clock: Clock): LocalDate = LocalDate.now(clock)

    // Picks the item shown on `today`, one per day from `start`; without `repeat`
    // the rotation ends after `count` days, with it the pass counter increases each cycle.
    fun slot(start: LocalDate, today: LocalDate, count: Int, repeat: Boolean): Slot {
        require(count >= 0)
        val elapsed = ChronoUnit.DAYS.between(start, today)
        if (count == 0) return Slot(null, 0, elapsed, 0, false)
        /**
         * Before the start date elapsed is negative, so the wait adds the days remaining: count 3
         * and elapsed -2 give 5.
         */
        if (elapsed < 0) return Slot(null, 0, elapsed, count - elapsed, false)
        if (!repeat && elapsed >= count) return Slot(null, 0, elapsed, 0, true)
        /**
         * Example with repeat and count 4 on day 10: pass 2, index 2, and new content in 2 days.
         */
        val pass = if (repeat) elapsed / count else 0L
        return Slot((elapsed % count).toInt(), pass, elapsed, count - (elapsed % count), false)
    }

    // Adds a completed key to the seen keys; null when it is already there, so nothing changes.
    fun nextSeenKeys(seenKeys: List<String>, key: String): List<String>? = if (key in seenKeys) null else seenKeys + key

    fun eligible(
        status: String,
        approvalReference: String,
        approvalDate: String,
        demo: Boolean,
        dataset: String,
    ): Boolean = if (demo) {
        dataset == "demo" && status == "DEMO"
    } else {
        // Official entries need a non-blank reference and an approval date that parses as an ISO
        // date.
        dataset == "official" &&
            status == "APPROVED" &&
            approvalReference.isNotBlank() &&
            runCatching { LocalDate.parse(approvalDate) }.isSuccess
    }
}
