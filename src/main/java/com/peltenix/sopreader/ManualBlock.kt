/*
 * One block of a manual: its position, type, text and style, plus optional list data, table rows
 * and images.
 */
package com.peltenix.sopreader

data class ManualBlock(
    val index: Int,
    val type: String,
    val text: String,
    val style: String = "Normal",
    val level: Int = 0,
    val list: Boolean = false,
    val listLabel: String = "",
    val rows: List<List<String>> = emptyList(),
    val images: List<String> = emptyList(),
)
