/*
 * Value record of one search match with its block index, title, department and excerpt.
 */
package com.peltenix.sopreader

data class SearchHit(
    val blockIndex: Int,
    val title: String,
    val department: String,
    val excerpt: String,
)
