/*
 * Loads all the data the screen needs in one suspend call, after first calling
 * removeRetiredTranslationConnection.
 */
package com.peltenix.sopreader

import android.content.Context

internal suspend fun loadScreenData(
    context: Context,
    repository: ManualRepository,
): Triple<List<ManualBlock>, List<DepartmentAnchor>, Triple<List<SavedSection>, Int, Boolean>> {
    removeRetiredTranslationConnection(context)
    // The repository calls run one after another; the inner triple holds bookmarks, font size and
    // the dark-theme flag.
    return Triple(
        repository.blocks(),
        repository.departments(),
        Triple(
            repository.bookmarks(),
            repository.fontSize(),
            repository.darkTheme(),
        ),
    )
}
