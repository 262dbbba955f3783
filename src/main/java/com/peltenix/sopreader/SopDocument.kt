/*
 * Holds one SOP's identity, rotation order, English and Amharic text, approval details and JSON
 * checklist and quiz, with eligibility delegated to RotationEngine.
 */
package com.peltenix.sopreader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "documents")
data class SopDocument(
    @PrimaryKey val key: String,
    val departmentId: String,
    val dataset: String,
    val code: String,
    val title: String,
    val revision: String,
    val rotationOrder: Int,
    val status: String,
    val approvalReference: String = "",
    val approvalDate: String = "",
    val english: String,
    val amharic: String = "",
    val translationReviewer: String = "",
    val checklistJson: String = "[]",
    val quizJson: String = "[]",
) {
    /**
     * Demo mode accepts only demo-dataset entries with status DEMO; otherwise the official
     * approval checks apply.
     */
    fun eligible(demo: Boolean): Boolean =
        RotationEngine.eligible(status, approvalReference, approvalDate, demo, dataset)
}
