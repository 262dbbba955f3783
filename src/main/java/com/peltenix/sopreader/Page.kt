/*
 * Lists the app's page identifiers; being private, the enum is visible only within this file.
 */
package com.peltenix.sopreader

private enum class Page { HOME, DEPARTMENTS, BOOKMARKS, SETTINGS, HISTORY, SEARCH, READER, LEARNING }
