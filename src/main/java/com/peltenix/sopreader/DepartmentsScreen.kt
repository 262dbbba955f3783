/*
 * Lists every department anchor of the manual with its section title; tapping one opens the
 * reader at the block where that department starts.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DepartmentsScreen(padding: PaddingValues, departments: List<DepartmentAnchor>, onOpen: (Int) -> Unit) {
    LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            Text(
                "Departments",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        items(departments) { anchor ->
            ListItem(
                headlineContent = { Text(anchor.name) },
                supportingContent = { Text(anchor.title) },
                modifier = Modifier.clickable { onOpen(anchor.blockIndex) }
            )
        }
    }
}
