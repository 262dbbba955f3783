/*
 * Shows the manual as one scrolling list item per block, opened at a start block, in the chosen
 * text size and light or dark colours. A top bar offers back, search, a bookmark on the section
 * being read and the source information; the tools row below opens the table of contents and the
 * text size options and flips dark and light. Images open in a zoomable viewer. The reading
 * position is saved as the list settles and when the reader is left.
 */
package com.peltenix.sopreader

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    blocks: List<ManualBlock>,
    startIndex: Int,
    departments: List<DepartmentAnchor>,
    bookmarks: List<SavedSection>,
    fontSize: Int,
    onFontSizeChange: (Int) -> Unit,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    repository: ManualRepository,
    onBack: () -> Unit,
    onToggleBookmark: (Int, String) -> Unit,
    onSearch: () -> Unit
) = MaterialTheme(colorScheme = if (dark) darkColorScheme() else MaterialTheme.colorScheme) {
    // The saved offset belongs to the saved block, so it is used only when opening at that block.
    val startOffset = remember(startIndex) {
        if (startIndex == repository.progress()) repository.progressOffset() else 0
    }
    val listState = rememberLazyListState(startIndex.coerceIn(0, (blocks.size - 1).coerceAtLeast(0)), startOffset)
    val scope = rememberCoroutineScope()
    val showContents = remember { mutableStateOf(false) }
    val showTextOptions = remember { mutableStateOf(false) }
    val showSourceInfo = remember { mutableStateOf(false) }
    val contentsQuery = remember { mutableStateOf("") }
    val contentsDepartment = remember { mutableStateOf<String?>(null) }
    val imageExpanded = remember { mutableStateOf(false) }
    val openImage = remember { mutableStateOf<ImageBitmap?>(null) }
    val scale = remember { mutableFloatStateOf(1f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    val headings = remember(blocks) { blocks.withIndex().filter { it.value.level > 0 }.map { it.index to it.value } }
    // The section being read starts at the nearest heading at or before the first visible block.
    // Once the list cannot scroll further forward, it is the last heading that is visible, so a
    // short last section can still be read and bookmarked.
    val section by remember(headings) {
        derivedStateOf {
            val read = if (listState.canScrollForward) listState.firstVisibleItemIndex
            else listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: listState.firstVisibleItemIndex
            headings.lastOrNull { it.first <= read }?.first ?: listState.firstVisibleItemIndex
        }
    }
    val sectionTitle = displayManualText(blocks.getOrNull(section)?.text.orEmpty())
    val bookmarked = bookmarks.any { it.blockIndex == section }

    // Saves the position each time the list comes to rest at a new place, including where it opens.
    LaunchedEffect(listState) {
        snapshotFlow { Triple(listState.isScrollInProgress, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
            .filter { !it.first }
            .collect { ReaderSaveProgress(repository, it.second, it.third)() }
    }
    // Every way out of the reader saves the position first, so Home, History and search resume there.
    val leave = { then: () -> Unit ->
        scope.launch {
            ReaderSaveProgress(repository, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)()
            then()
        }
        Unit
    }
    BackHandler { leave(onBack) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(sectionTitle.ifBlank { "Manual" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { leave(onBack) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { leave(onSearch) }) {
                        Icon(Icons.Filled.Search, contentDescription = "Search")
                    }
                    IconButton(onClick = { onToggleBookmark(section, sectionTitle) }) {
                        Icon(
                            if (bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                            contentDescription = if (bookmarked) "Remove bookmark" else "Bookmark section"
                        )
                    }
                    IconButton(onClick = { showSourceInfo.value = true }) {
                        Icon(Icons.Filled.Info, contentDescription = "Source information")
                    }
                }
            )
        },
        bottomBar = { ReaderToolsRow(dark, onDarkChange, showContents, showTextOptions) }
    ) { padding ->
        // Exactly one item per block, in block order, so an item index is a block index.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            items(count = blocks.size, key = { it }) { i ->
                ReaderBlock(blocks[i], fontSize) { bitmap ->
                    openImage.value = bitmap
                    scale.floatValue = 1f
                    panX.floatValue = 0f
                    panY.floatValue = 0f
                    imageExpanded.value = true
                }
            }
        }
    }

    if (showContents.value) {
        ModalBottomSheet(onDismissRequest = { showContents.value = false }) {
            ModalBottomSheetContent(contentsQuery, headings, listState, departments, contentsDepartment, showContents)
        }
    }
    if (showTextOptions.value) {
        ModalBottomSheet(onDismissRequest = { showTextOptions.value = false }) {
            Text(
                "Text size",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                (14..28 step 2).forEach { size ->
                    FilterChip(
                        selected = size == fontSize,
                        onClick = { onFontSizeChange(size) },
                        label = { Text("$size") }
                    )
                }
            }
        }
    }
    val bitmap = openImage.value
    if (imageExpanded.value && bitmap != null) {
        Dialog(onDismissRequest = { imageExpanded.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                ManualImageContent(scale, imageExpanded, panX, panY, bitmap)
            }
        }
    }
    if (showSourceInfo.value) {
        AlertDialog(
            onDismissRequest = { showSourceInfo.value = false },
            confirmButton = { ReaderSourceInfoButton(showSourceInfo) },
            title = { Text("Source information") },
            text = { Text("Content release: ${remember { repository.releaseId() }}") }
        )
    }
}

/**
 * Draws one block: a heading sized by its level, a paragraph, a list item with its marker, or a
 * table row by row, followed by any images it carries. Tapping an image hands its bitmap to onImage.
 */
@Composable
private fun ReaderBlock(block: ManualBlock, fontSize: Int, onImage: (ImageBitmap) -> Unit) = Column(
    Modifier.fillMaxWidth().padding(vertical = 6.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
) {
    val text = displayManualText(block.text)
    when {
        block.level > 0 -> Text(
            text,
            fontSize = (fontSize + if (block.level == 1) 8 else 4).sp,
            lineHeight = ((fontSize + if (block.level == 1) 8 else 4) * 1.3f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
        block.type == "table" -> Column {
            block.rows.forEachIndexed { r, row ->
                if (r > 0) HorizontalDivider()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { cell ->
                        Text(
                            displayManualText(cell),
                            fontSize = (fontSize - 2).sp,
                            fontWeight = if (r == 0) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f).padding(vertical = 6.dp)
                        )
                    }
                }
            }
        }
        block.list -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val marker = listMarker(block.listLabel)
            Text(
                when (marker.kind) {
                    MarkerKind.DOT -> "\u2022"
                    MarkerKind.HOLLOW_DOT -> "\u25e6"
                    MarkerKind.SQUARE -> "\u25aa"
                    MarkerKind.CHECK -> "\u2713"
                    MarkerKind.ARROW -> "\u27a4"
                    MarkerKind.NUMBER -> marker.label
                },
                fontSize = fontSize.sp,
                lineHeight = (fontSize * 1.5f).sp
            )
            Text(text, fontSize = fontSize.sp, lineHeight = (fontSize * 1.5f).sp)
        }
        else -> Text(text, fontSize = fontSize.sp, lineHeight = (fontSize * 1.5f).sp)
    }
    val context = LocalContext.current
    block.images.forEach { name ->
        val image = remember(name) {
            runCatching { context.assets.open("images/$name").use { BitmapFactory.decodeStream(it) }.asImageBitmap() }.getOrNull()
        }
        if (image != null) Image(
            bitmap = image,
            contentDescription = "Manual image $name",
            contentScale = ContentScale.Fit,
            alignment = Alignment.Center,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onImage(image) }
        )
    }
}
