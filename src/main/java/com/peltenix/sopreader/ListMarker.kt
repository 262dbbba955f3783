/*
 * Holds a list bullet's kind and, for numbered items, its label text.
 */
package com.peltenix.sopreader

data class ListMarker(
    val kind: MarkerKind,
    val label: String = "",
)
