/*
 * Pairs a document title and icon with its preparation credits.
 */
package com.peltenix.sopreader

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DocumentCredit(
    val title: String,
    val icon: ImageVector,
    val preparedBy: List<PreparationCredit>
)
