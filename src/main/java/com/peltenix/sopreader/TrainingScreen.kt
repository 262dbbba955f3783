/*
 * The Trainings hub: two entries, daily SOP learning and Training Articles, each opening its page.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. Each card only calls its callback, and which page opens is left to
 * the caller.
 */
@Composable
fun TrainingScreen(onOpenTrainings: () -> Unit, onOpenArticles: () -> Unit) {
    // No Scaffold padding is applied here. verticalScroll comes before padding, so the 16dp inset
    // sits inside the scrolling area and scrolls with the cards.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Trainings hub", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The click handler belongs to the card, so the whole card is the tap target and the
        // ListItem only draws the label.
        OutlinedCard(onOpenTrainings, Modifier.fillMaxWidth()) {
            ListItem(headlineContent = { Text("Daily SOP learning") })
        }
        OutlinedCard(onOpenArticles, Modifier.fillMaxWidth()) {
            ListItem(headlineContent = { Text("Training Articles") })
        }
    }
}
