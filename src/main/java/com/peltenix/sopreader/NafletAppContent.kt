/*
 * Renders the whole app from state holders that the caller owns and passes in. It shows the intro
 * video first, then a loading indicator until content is marked loaded, then one screen chosen by
 * the current page value. Navigation works by writing page. Before each jump it records back
 * targets in previousPage, searchReturnPage and readerParentPage, so the reader and search can
 * return to where they came from. Font size, theme and bookmark changes are written to both the
 * state holders and the repository, so the UI updates at once while the repository keeps the
 * value.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is an experimental Material3 API, hence the opt-in. Every parameter is a state holder
 * owned by the caller, so values survive when a branch below leaves composition and comes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NafletAppContent(showIntro: MutableState<Boolean>, learning: LearningRepository, page: MutableState<Page>, repository: ManualRepository, previousPage: MutableState<Page>, readerStart: MutableIntState, searchReturnPage: MutableState<Page>, searchDepartment: MutableState<String?>, readerParentPage: MutableState<Page>, loaded: MutableState<Boolean>, learningOpenKey: MutableState<String?>, blocks: MutableState<List<ManualBlock>>, departments: MutableState<List<DepartmentAnchor>>, savedSections: MutableState<List<SavedSection>>, fontSize: MutableIntState, dark: MutableState<Boolean>, searchQuery: MutableState<String>, searchHits: MutableState<List<SearchHit>>, contentRelease: MutableState<String>) {
        // The intro takes priority over loading and every page. Clearing the flag in onFinished
        // triggers recomposition into the loading or main branch.
        if (showIntro.value) {
            IntroVideoScreen(onFinished = {
                showIntro.value = false
            })
            // Returning here stops any other UI from being emitted while the intro is playing.
            return
        }
        // Until the caller sets loaded, the screens below would see the initial lists for blocks,
        // departments and saved sections, so a spinner is shown instead.
        if (!loaded.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Text("Preparing the bundled manual…")
                }
            }
            return
        }

        // LEARNING, READER and SEARCH take the full screen with no scaffold. Every other page
        // value falls into the scaffold branch with the shared top and bottom bars.
        when (page.value) {
            // Back always goes to HOME, whether learning was opened from Home or from the TRAINING
            // screen.
            Page.LEARNING -> LearningScreen(
                learning = learning,
                openKey = learningOpenKey.value,
                onBack = { page.value = Page.HOME }
            )
            // Back returns to previousPage, which the opener set. After any bookmark toggle the
            // full list is reloaded from the repository, so savedSections matches it. Before
            // leaving for search, readerStart is set to the repository's progress, so coming back
            // without opening a hit resumes there. Example: Home opens index 40, search opens hit
            // 90, reader back goes to SEARCH, search back sets previousPage to HOME and shows the
            // reader, and the next back lands on HOME.
            Page.READER -> ReaderScreen(
                blocks = blocks.value,
                startIndex = readerStart.intValue,
                departments = departments.value,
                bookmarks = savedSections.value,
                fontSize = fontSize.intValue,
                onFontSizeChange = {
                    fontSize.intValue = it
                    repository.setFontSize(it)
                },
                dark = dark.value,
                onDarkChange = {
                    dark.value = it
                    repository.setDarkTheme(it)
                },
                repository = repository,
                onBack = { page.value = previousPage.value },
                onToggleBookmark = { blockIndex, title ->
                    if (repository.isBookmarked(blockIndex)) repository.removeBookmark(blockIndex)
                    else repository.addBookmark(blockIndex, title)
                    savedSections.value = repository.bookmarks()
                },
                onSearch = {
                    readerStart.intValue = repository.progress()
                    searchReturnPage.value = Page.READER
                    page.value = Page.SEARCH
                }
            )
            // Changing the department or the query empties searchHits, so results for the old
            // input are never shown next to the new input. Nothing in this function fills
            // searchHits again.
            Page.SEARCH -> SearchScreen(
                query = searchQuery.value,
                hits = searchHits.value,
                departments = departments.value,
                selectedDepartment = searchDepartment.value,
                onDepartmentChange = {
                    searchDepartment.value = it
                    searchHits.value = emptyList()
                },
                onQueryChange = {
                    searchQuery.value = it
                    searchHits.value = emptyList()
                },
                onBack = {
                    if (searchReturnPage.value == Page.READER) previousPage.value = readerParentPage.value
                    page.value = searchReturnPage.value
                },
                onOpenHit = { index ->
                    if (searchReturnPage.value != Page.READER) readerParentPage.value = searchReturnPage.value
                    previousPage.value = Page.SEARCH
                    readerStart.intValue = index
                    page.value = Page.READER
                }
            )
            else -> Scaffold(
                topBar = @Composable {
                    // The title reads "Bookmarks" only on the BOOKMARKS page. All other scaffold
                    // pages show the fixed app title.
                    TopAppBar(
                        title = {
                            Text(
                                if (page.value == Page.BOOKMARKS) "Bookmarks" else "Harbor Inn",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        actions = {
                            IconButton(onClick = {
                                searchReturnPage.value = Page.HOME
                                page.value = Page.SEARCH
                            }) {
                                // The search action always records HOME as the return page, so
                                // back from a search started on Saved or Settings lands on Home.
                                Icon(Icons.Rounded.Search, contentDescription = "Search")
                            }
                        }
                    )
                },
                bottomBar = @Composable {
                    // Only HOME, TRAINING, BOOKMARKS and SETTINGS have tabs. On ARTICLES,
                    // DEPARTMENTS or HISTORY, no tab is shown as selected.
                    NavigationBar {
                        NavigationBarItem(
                            selected = page.value == Page.HOME,
                            onClick = { page.value = Page.HOME },
                            icon = { Icon(Icons.Rounded.MenuBook, contentDescription = null) },
                            label = { Text("Manual") }
                        )
                        // This tab opens the Trainings hub, which leads on to LEARNING and
                        // ARTICLES. Unlike the other tabs, its icon carries a content description.
                        NavigationBarItem(
                            selected = page.value == Page.TRAINING,
                            onClick = { page.value = Page.TRAINING },
                            icon = {
                                Icon(
                                    painterResource(R.drawable.ic_training),
                                    "Trainings",
                                    modifier = Modifier.size(22.dp)
                                )
                            },
                            label = { Text("Trainings") }
                        )
                        NavigationBarItem(
                            selected = page.value == Page.BOOKMARKS,
                            onClick = { page.value = Page.BOOKMARKS },
                            icon = { Icon(Icons.Rounded.Bookmarks, contentDescription = null) },
                            label = { Text("Saved") }
                        )
                        NavigationBarItem(
                            selected = page.value == Page.SETTINGS,
                            onClick = { page.value = Page.SETTINGS },
                            icon = { Icon(Icons.Rounded.Settings, contentDescription = null) },
                            label = { Text("Settings") }
                        )
                    }
                },
                content = @Composable { padding ->
                    Box(Modifier.padding(padding)) {
                        // Page is read again here. Only scaffold pages reach this point.
                        when (page.value) {
                            // The only route to ARTICLES is the TRAINING screen's articles callback.
                            Page.ARTICLES -> PlaceholderScreen(
                                title = "Training Articles",
                                body = "Training Articles can be attached in the next release without changing the manual content structure."
                            )
                            // The bottom bar's Trainings tab opens TRAINING. Its callbacks lead to
                            // the full-screen LEARNING page, with no key to open at, or to ARTICLES
                            // inside the scaffold.
                            Page.TRAINING -> TrainingScreen(
                                onOpenTrainings = {
                                    learningOpenKey.value = null
                                    page.value = Page.LEARNING
                                },
                                onOpenArticles = { page.value = Page.ARTICLES }
                            )
                            // Home, Departments, Saved, History and Settings are drawn by
                            // NafletAppPageContent; the Box already applies the scaffold padding.
                            else -> NafletAppPageContent(repository, searchReturnPage, page, readerParentPage, previousPage, readerStart, learning, learningOpenKey, departments, blocks, savedSections, fontSize, dark, contentRelease)(PaddingValues())
                        }
                    }
                }
            )
        }
}
