package com.peltenix.sopreader

// Training questions

data class TrainingQuestion(
    val prompt: String,
    val options: List<String>,
    val correct: Int,      // index
    val explanation: String
)
