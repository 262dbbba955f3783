/*
 * Draws a bottom navigation bar whose five items switch the app's page by writing to mutable state
 * that the caller owns and passes in. Four items set a fixed page and stay highlighted while that
 * page is current. The reader item instead first sets the reader's parent page, previous page and
 * start index, and only then switches the page. Because each item reads page.value during
 * composition, the bar recomposes whenever any holder of that state changes the page.
 */
package com.peltenix.sopreader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds only references to shared state and owns none of it, so changes here are seen by every
 * screen that reads the same holders.
 */
private class NavigationBarContent(
    private val page: MutableState<Page>,
    private val readerParentPage: MutableState<Page>,
    private val previousPage: MutableState<Page>,
    private val readerStart: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        NavigationBar {
            // Selection is a plain equality check against the current page, so at most one item is
            // highlighted; while the reader page is shown, none is.
            NavigationBarItem(
                selected = page.value == Page.HOME,
                onClick = { page.value = Page.HOME },
                icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                label = { Text("Home") },
            )
            NavigationBarItem(
                selected = page.value == Page.DEPARTMENTS,
                onClick = { page.value = Page.DEPARTMENTS },
                icon = { Icon(Icons.Filled.List, contentDescription = null) },
                label = { Text("Departments") },
            )
            NavigationBarItem(
                selected = page.value == Page.BOOKMARKS,
                onClick = { page.value = Page.BOOKMARKS },
                icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                label = { Text("Bookmarks") },
            )
            // Opens the reader from the first entry, returning to the home page
            NavigationBarItem(
                selected = false,
                onClick = {
                    readerParentPage.value = Page.HOME
                    previousPage.value = Page.HOME
                    readerStart.intValue = 0
                    page.value = Page.READER
                },
                icon = { Icon(Icons.Filled.Info, contentDescription = null) },
                label = { Text("Reader") },
            )
            // Like the other fixed-page items, this one changes only page and leaves the reader's
            // parent page, previous page and start index as they were last set.
            NavigationBarItem(
                selected = page.value == Page.SETTINGS,
                onClick = { page.value = Page.SETTINGS },
                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                label = { Text("Settings") },
            )
        }
    }
}
