/*
 * Shows the last reading position and opens the reader there on tap; with no reading history it
 * says so.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HistoryScreen(padding: PaddingValues, hasHistory: Boolean, progress: Int, onOpen: (Int) -> Unit) {
    Column(
        Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Reading history", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (hasHistory) {
            // progress is a block index; people count blocks from 1.
            Text("Last read: block ${progress + 1}")
            Button({ onOpen(progress) }) { Text("Open last position") }
        } else {
            Text("No reading history yet.")
        }
    }
}
