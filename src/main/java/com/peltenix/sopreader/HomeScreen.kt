/*
 * The manual's home page: its title and counts, continue or start reading, shortcuts to Search,
 * Saved, History and Departments, today's SOP learning for each department, and the department
 * anchors, each opening the reader at its block. Today's learning is read from the given
 * LearningRepository when the page is first composed.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HomeScreen(
    padding: PaddingValues,
    departments: List<DepartmentAnchor>,
    hasContent: Boolean,
    totalBlocks: Int,
    savedCount: Int,
    hasHistory: Boolean,
    progress: Int,
    onSearch: () -> Unit,
    onOpenReader: (Int) -> Unit,
    onOpenSaved: (Int) -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenDepartments: () -> Unit,
    learning: LearningRepository,
    onOpenLearning: (String) -> Unit
) {
    // Empty until the dashboard has been built off the main thread.
    var today by remember { mutableStateOf(emptyList<DailyDepartment>()) }
    LaunchedEffect(learning) { today = learning.dashboard(demo = false) }
    LazyColumn(
        Modifier.padding(padding),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item {
            ListItem(
                headlineContent = {
                    Text("Harbor Inn Standard Manual", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                },
                supportingContent = {
                    Text(if (hasContent) "$totalBlocks blocks · $savedCount saved sections" else "The manual is not available.")
                }
            )
        }
        if (hasContent) {
            // Continue is offered only when a reading position was stored.
            if (hasHistory) {
                item {
                    Button({ onOpenSaved(progress) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text("Continue reading") }
                }
            }
            item {
                OutlinedButton({ onOpenReader(0) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text("Start reading") }
            }
        }
        item { ListItem(headlineContent = { Text("Search the manual") }, modifier = Modifier.clickable(onClick = onSearch)) }
        item { ListItem(headlineContent = { Text("Saved sections") }, modifier = Modifier.clickable(onClick = onOpenBookmarks)) }
        item { ListItem(headlineContent = { Text("Reading history") }, modifier = Modifier.clickable(onClick = onOpenHistory)) }
        item { ListItem(headlineContent = { Text("All departments") }, modifier = Modifier.clickable(onClick = onOpenDepartments)) }
        if (today.isNotEmpty()) {
            item { Text("Today's learning", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 12.dp)) }
        }
        items(today) { daily ->
            // A department with no SOP scheduled today has nothing to open.
            val sop = daily.sop
            ListItem(
                overlineContent = { Text(daily.department.name) },
                headlineContent = { Text(if (sop == null) "No SOP scheduled today" else "${sop.code} · ${sop.title}") },
                modifier = if (sop == null) Modifier else Modifier.clickable { onOpenLearning(daily.department.id) }
            )
        }
        if (hasContent && departments.isNotEmpty()) {
            item { Text("Departments", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 12.dp)) }
            items(departments) { anchor ->
                ListItem(
                    headlineContent = { Text(anchor.name) },
                    supportingContent = { Text(anchor.title) },
                    modifier = Modifier.clickable { onOpenReader(anchor.blockIndex) }
                )
            }
        }
    }
}
