/*
 * Suspends until the repository returns its release ID, and returns it unchanged.
 */
package com.peltenix.sopreader

internal suspend fun loadReleaseId(repository: ManualRepository): String {
    return repository.releaseId()
}
