/*
 * Renders the table-of-contents sheet: a title, a search field, a row of department filter chips
 * and a scrolling list of matching headings. The search text, selected department and sheet
 * visibility live in MutableState objects owned by the caller, so the same values persist across
 * recompositions and are shared with the rest of the screen. Each recomposition re-filters the
 * headings by department and by query. Tapping an entry scrolls the caller's list to that
 * heading's block index and hides the sheet.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Each heading pairs its block index in the main list with its block; departments are read in list
 * order, and the filter treats them as sorted by ascending blockIndex.
 */
@Composable
internal fun ColumnScope.ModalBottomSheetContent(
    contentsQuery: MutableState<String>,
    headings: List<Pair<Int, ManualBlock>>,
    listState: LazyListState,
    departments: List<DepartmentAnchor>,
    contentsDepartment: MutableState<String?>,
    showContents: MutableState<Boolean>
) {
                        Text(
                            "Table of contents",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // Delegated read, so typing into the field recomposes this content and
                        // re-runs the filter below.
                        val query by contentsQuery
                        OutlinedTextField(
                            value = query,
                            onValueChange = { contentsQuery.value = it },
                            label = { Text("Search contents") },
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                        )
                        // A null selection means no department filter; a non-null value is matched
                        // against DepartmentAnchor names.
                        val selectedDepartment by contentsDepartment
                        Row(
                            Modifier
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Resetting to null, not to an empty string, is what turns the
                            // department filter off.
                            FilterChip(
                                selected = selectedDepartment == null,
                                onClick = { contentsDepartment.value = null },
                                label = { Text("All departments") }
                            )
                            // Selection is compared by name, so two anchors that share a name
                            // would both show as selected.
                            departments.forEach { dept ->
                                FilterChip(
                                    selected = selectedDepartment == dept.name,
                                    onClick = { contentsDepartment.value = dept.name },
                                    label = { Text(dept.name) }
                                )
                            }
                        }
                        // A heading belongs to the nearest department anchor at or above it.
                        val filteredHeadings = headings.filter { (idx, block) ->
                            if (selectedDepartment != null) {
                                // Takes the last anchor starting at or before the heading; with
                                // anchors at 0 and 40, heading 55 belongs to the anchor at 40.
                                // Headings before the first anchor get null and are hidden
                                // whenever a department is chosen.
                                val owner = departments.lastOrNull { it.blockIndex <= idx }
                                if (owner?.name != selectedDepartment) return@filter false
                            }
                            // The query is trimmed before matching, and an empty or blank query
                            // matches every heading, because every string contains the empty
                            // string.
                            block.text.contains(query.trim(), ignoreCase = true)
                        }
                        // Scrollable so many entries never overflow the sheet.
                        LazyColumn(
                            modifier = Modifier.weight(1f, fill = false),
                            contentPadding = PaddingValues(bottom = 24.dp)
                        ) {
                            // This placeholder sits before the items call, which then adds nothing
                            // because the count is zero.
                            if (filteredHeadings.isEmpty()) {
                                item { Text("No matching headings", modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) }
                            }
                            // Keys come from block indices, so each index must appear only once in
                            // headings; duplicate keys are rejected by LazyColumn.
                            items(
                                count = filteredHeadings.size,
                                key = { i -> "toc-${filteredHeadings[i].first}" }
                            ) { i ->
                                val (blockIndex, block) = filteredHeadings[i]
                                val scope = rememberCoroutineScope()
                                Text(
                                    block.text,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The block index is used directly as the item index
                                            // in the main list, so the two lists must stay aligned
                                            // one-to-one. The scroll is launched before the sheet
                                            // is hidden on the next line.
                                            scope.launch { listState.scrollToItem(blockIndex) }
                                            showContents.value = false
                                        }
                                        .padding(horizontal = 20.dp, vertical = 12.dp)
                                )
                            }
                        }
}
