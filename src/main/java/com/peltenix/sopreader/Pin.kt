/*
 * Pins a SOP by key, or removes its pin when unpinned.
 */
package com.peltenix.sopreader

suspend fun LearningRepository.pin(pinned: Boolean, key: String) {
    if (pinned) dao.pin(PinnedSop(key)) else dao.unpin(key)
}
