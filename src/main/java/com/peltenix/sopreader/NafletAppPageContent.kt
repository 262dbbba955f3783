/*
 * Picks the screen for the current page value and wires each screen's callbacks to shared
 * navigation and preference state. Navigation happens only by writing the MutableState holders
 * passed in by the caller, so each write causes a recomposition wherever those holders are read.
 * Every route into the reader follows the same order: set the parent and previous pages, then the
 * start block index, and set the page to READER last. Bookmark edits and setting changes go to
 * both the repository and the in-memory state.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds no state of its own: every holder belongs to the caller, and writes made here are seen by
 * any other code that reads the same holder.
 */
class NafletAppPageContent(
    private val repository: ManualRepository,
    private val searchReturnPage: MutableState<Page>,
    private val page: MutableState<Page>,
    private val readerParentPage: MutableState<Page>,
    private val previousPage: MutableState<Page>,
    private val readerStart: MutableIntState,
    private val learning: LearningRepository,
    private val learningOpenKey: MutableState<String?>,
    private val departments: MutableState<List<DepartmentAnchor>>,
    private val blocks: MutableState<List<ManualBlock>>,
    private val savedSections: MutableState<List<SavedSection>>,
    private val fontSize: MutableIntState,
    private val darkTheme: MutableState<Boolean>,
    private val contentRelease: MutableState<String>
) {
 @Composable
    operator fun invoke(padding: PaddingValues) {
        // Only five pages are drawn here; SEARCH, READER, LEARNING and any other page fall to the
        // else branch and draw nothing.
        when (page.value) {
            // Home's counts come straight from the current lists, so 40 blocks and 3 saved
            // sections give totalBlocks 40 and savedCount 3. Opening a saved section takes the
            // same reader route as opening a block.
            Page.HOME -> HomeScreen(
                padding = padding,
                departments = departments.value,
                hasContent = blocks.value.isNotEmpty(),
                totalBlocks = blocks.value.size,
                savedCount = savedSections.value.size,
                hasHistory = repository.hasHistory(),
                progress = repository.progress(),
                onSearch = {
                    searchReturnPage.value = Page.HOME
                    page.value = Page.SEARCH
                },
                onOpenReader = {
                    readerParentPage.value = Page.HOME
                    previousPage.value = Page.HOME
                    readerStart.intValue = it
                    page.value = Page.READER
                },
                onOpenSaved = {
                    readerParentPage.value = Page.HOME
                    previousPage.value = Page.HOME
                    readerStart.intValue = it
                    page.value = Page.READER
                },
                onOpenBookmarks = { page.value = Page.BOOKMARKS },
                onOpenHistory = { page.value = Page.HISTORY },
                onOpenDepartments = { page.value = Page.DEPARTMENTS },
                learning = learning,
                onOpenLearning = { sectionKey ->
                    learningOpenKey.value = sectionKey
                    page.value = Page.LEARNING
                }
            )

            Page.DEPARTMENTS -> DepartmentsScreen(
                padding,
                departments.value
            ) {
                // The parent is recorded before the page changes, so the reader can return to this
                // list. The value it is the block index to start from.
                readerParentPage.value = Page.DEPARTMENTS
                previousPage.value = Page.DEPARTMENTS
                readerStart.intValue = it
                page.value = Page.READER
            }

            Page.BOOKMARKS -> BookmarksScreen(
                padding,
                savedSections.value,
                { index, title, note ->
                    repository.editBookmark(index, title, note)
                    // Reloads the list from the repository instead of patching it locally, so the
                    // screen shows what was stored.
                    savedSections.value = repository.bookmarks()
                },
                { index ->
                    repository.removeBookmark(index)
                    savedSections.value = repository.bookmarks()
                }
            ) {
                readerParentPage.value = Page.BOOKMARKS
                previousPage.value = Page.BOOKMARKS
                readerStart.intValue = it
                page.value = Page.READER
            }

            Page.HISTORY -> HistoryScreen(padding, repository.hasHistory(), repository.progress()) {
                readerParentPage.value = Page.HISTORY
                previousPage.value = Page.HISTORY
                readerStart.intValue = it
                page.value = Page.READER
            }
            // Each change updates the shared state first, so the screen redraws at once, and then
            // persists it. Reset clears the stored preferences and sets the local values to font
            // size 18 with dark theme off.
            Page.SETTINGS -> SettingsScreen(
                padding = padding,
                fontSize = fontSize.intValue,
                darkTheme = darkTheme.value,
                contentRelease = contentRelease.value,
                onFontSizeChange = { size ->
                    fontSize.intValue = size
                    repository.setFontSize(size)
                },
                onDarkThemeChange = { enabled ->
                    darkTheme.value = enabled
                    repository.setDarkTheme(enabled)
                },
                onReset = {
                    repository.resetPreferences()
                    fontSize.intValue = 18
                    darkTheme.value = false
                },
                appVersion = BuildConfig.VERSION_NAME,
                // Clearing bookmarks sets savedSections to empty directly instead of reloading it.
                // Resetting progress touches only the repository, and Home and History pick up the
                // change when they next read it.
                onClearBookmarks = {
                    repository.clearBookmarks()
                    savedSections.value = emptyList()
                },
                onResetProgress = {
                    repository.resetProgress()
                }
            )

            else -> Unit
        }
    }
}
