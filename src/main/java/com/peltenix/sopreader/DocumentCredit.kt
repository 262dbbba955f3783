/*
 * Pairs a document title and icon with its preparation credits. It is private, so only this file
 * can use it.
 */
package com.peltenix.sopreader

import androidx.compose.ui.graphics.vector.ImageVector

private data class DocumentCredit(
    val title: String,
    val icon: ImageVector,
    val preparedBy: List<PreparationCredit>
)
