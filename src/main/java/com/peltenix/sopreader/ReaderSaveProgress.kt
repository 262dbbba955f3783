/*
 * Saves the reader's block index and offset through the repository when invoked in a coroutine.
 */
package com.peltenix.sopreader

class ReaderSaveProgress(
    private val repository: ManualRepository,
    private val blockIndex: Int,
    private val offset: Int,
) {
    suspend operator fun invoke() {
        repository.saveProgress(blockIndex, offset)
    }

}
