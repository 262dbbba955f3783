/*
 * Records one pinned SOP by its key.
 */
package com.peltenix.sopreader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pinned_sops")
data class PinnedSop(@PrimaryKey val sopKey: String)
