/*
 * Lists the app's page identifiers.
 */
package com.peltenix.sopreader

enum class Page { HOME, DEPARTMENTS, BOOKMARKS, SETTINGS, HISTORY, SEARCH, READER, LEARNING, ARTICLES, TRAINING }
