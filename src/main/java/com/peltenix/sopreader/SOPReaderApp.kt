/*
 * The app's root: owns every state holder that NafletAppContent takes, creates the manual and
 * learning repositories from the context, loads the screen data and the release id off the main
 * thread before marking the content loaded, and fills the search hits for the query and
 * department filter that the user sets.
 */
package com.peltenix.sopreader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every holder is made through remember, so it lasts across recompositions of this call but starts
 * again from its default whenever the composition is disposed.
 */
@Composable
fun SOPReaderApp() {
    val context = LocalContext.current
    // Both repositories are built once per composition from the current context. The loading
    // effect, the search effect and NafletAppContent all share these same instances.
    val repository = remember { ManualRepository(context) }
    val learning = remember { LearningRepository(context) }
    val showIntro = remember { mutableStateOf(true) }
    val page = remember { mutableStateOf(Page.HOME) }
    val previousPage = remember { mutableStateOf(Page.HOME) }
    val readerStart = remember { mutableIntStateOf(0) }
    val searchReturnPage = remember { mutableStateOf(Page.HOME) }
    val searchDepartment = remember { mutableStateOf<String?>(null) }
    val readerParentPage = remember { mutableStateOf(Page.HOME) }
    val loaded = remember { mutableStateOf(false) }
    val learningOpenKey = remember { mutableStateOf<String?>(null) }
    val blocks = remember { mutableStateOf(emptyList<ManualBlock>()) }
    val departments = remember { mutableStateOf(emptyList<DepartmentAnchor>()) }
    val savedSections = remember { mutableStateOf(emptyList<SavedSection>()) }
    val fontSize = remember { mutableIntStateOf(18) }
    val dark = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchHits = remember { mutableStateOf(emptyList<SearchHit>()) }
    val contentRelease = remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once per composition. The Triple's first, second and third
    // parts are the saved sections, the font size and the dark flag. loaded turns true only after
    // the release id has arrived as well.
    LaunchedEffect(Unit) {
        val (manualBlocks, anchors, preferences) = withContext(Dispatchers.IO) { loadScreenData(context, repository) }
        blocks.value = manualBlocks
        departments.value = anchors
        savedSections.value = preferences.first
        fontSize.intValue = preferences.second
        dark.value = preferences.third
        contentRelease.value = withContext(Dispatchers.IO) { loadReleaseId(repository) }
        loaded.value = true
    }
    // A change of either key cancels the running search and starts a new one, and a cancelled
    // search never writes its result. Until the new search returns, searchHits keeps the previous
    // hits.
    LaunchedEffect(searchQuery.value, searchDepartment.value) {
        val query = searchQuery.value
        val department = searchDepartment.value
        searchHits.value = withContext(Dispatchers.IO) { repository.search(query, department) }
    }
    // The holders go in, not their values, so NafletAppContent can both read and write them. The
    // arguments are positional and must keep the order of its parameters.
    NafletAppContent(showIntro, learning, page, repository, previousPage, readerStart, searchReturnPage, searchDepartment, readerParentPage, loaded, learningOpenKey, blocks, departments, savedSections, fontSize, dark, searchQuery, searchHits, contentRelease)
}
