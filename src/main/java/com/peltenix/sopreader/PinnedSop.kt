/*
 * Records one pinned SOP by its key.
 */
package com.peltenix.sopreader

data class PinnedSop(val sopKey: String)
