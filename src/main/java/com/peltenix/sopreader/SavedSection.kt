/*
 * Value record of a bookmarked block index with its title and optional note.
 */
package com.peltenix.sopreader

data class SavedSection(
    val blockIndex: Int,
    val title: String,
    val note: String = "",
)
