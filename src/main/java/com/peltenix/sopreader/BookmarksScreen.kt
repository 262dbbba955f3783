/*
 * Lists the saved sections in the order given (the repository sorts them by title). A tap opens
 * the reader at the section's block; each row can be edited in a dialog with title and note
 * fields, or removed. An empty list says so.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BookmarksScreen(
    padding: PaddingValues,
    bookmarks: List<SavedSection>,
    onEdit: (Int, String, String) -> Unit,
    onRemove: (Int) -> Unit,
    onOpen: (Int) -> Unit
) {
    // The section being edited, or null while no dialog is open.
    var editing by remember { mutableStateOf<SavedSection?>(null) }
    LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
        if (bookmarks.isEmpty()) {
            item { Text("No saved sections yet.", Modifier.padding(16.dp)) }
        }
        items(bookmarks) { saved ->
            ListItem(
                headlineContent = { Text(saved.title) },
                supportingContent = if (saved.note.isBlank()) null else ({ Text(saved.note) }),
                trailingContent = {
                    Row {
                        IconButton({ editing = saved }) { Icon(Icons.Filled.Edit, contentDescription = "Edit ${saved.title}") }
                        IconButton({ onRemove(saved.blockIndex) }) { Icon(Icons.Filled.Delete, contentDescription = "Remove ${saved.title}") }
                    }
                },
                modifier = Modifier.clickable { onOpen(saved.blockIndex) }
            )
        }
    }
    editing?.let { saved ->
        // Fields start from the stored values and are sent only on Save.
        var title by remember(saved) { mutableStateOf(saved.title) }
        var note by remember(saved) { mutableStateOf(saved.note) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Edit saved section") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(note, { note = it }, label = { Text("Note") })
                }
            },
            confirmButton = {
                TextButton({
                    onEdit(saved.blockIndex, title, note)
                    editing = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton({ editing = null }) { Text("Cancel") } }
        )
    }
}
