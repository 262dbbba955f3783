/*
 * Full-screen manual search with its own top bar and Back button: a query field, department
 * filter chips and the hits the app found for them, each showing its title, department and
 * excerpt and opening the reader at its block. A blank query or a query without hits says so.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is an experimental Material3 API, hence the opt-in. A null selectedDepartment means
 * all departments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    query: String,
    hits: List<SearchHit>,
    departments: List<DepartmentAnchor>,
    selectedDepartment: String?,
    onDepartmentChange: (String?) -> Unit,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onOpenHit: (Int) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Search") },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    label = { Text("Search the manual") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }
            item {
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = selectedDepartment == null,
                        onClick = { onDepartmentChange(null) },
                        label = { Text("All departments") }
                    )
                    departments.forEach { anchor ->
                        FilterChip(
                            selected = selectedDepartment == anchor.name,
                            onClick = { onDepartmentChange(anchor.name) },
                            label = { Text(anchor.name) }
                        )
                    }
                }
            }
            // The app fills hits after each query change, so an empty list is also what shows
            // until the search for the new query has finished.
            if (query.isBlank()) {
                item { Text("Type a word to search the manual.", Modifier.padding(16.dp)) }
            } else if (hits.isEmpty()) {
                item { Text("No matches for \"${query.trim()}\".", Modifier.padding(16.dp)) }
            }
            items(hits) { hit ->
                ListItem(
                    overlineContent = { Text(hit.department) },
                    headlineContent = { Text(hit.title) },
                    supportingContent = { Text(hit.excerpt) },
                    modifier = Modifier.clickable { onOpenHit(hit.blockIndex) }
                )
            }
        }
    }
}
