/*
 * Checks each official SOP against its stored copy, then archives the official set and stores the
 * new and demo documents.
 */
package com.peltenix.sopreader

suspend fun LearningRepository.initialize(docs: List<SopDocument>) {
    // A stored document may differ only in its approval fields unless its revision changes.
    docs.forEach { document ->
        val stored = dao.document(document.key)
        require(
            stored == null ||
                stored.copy(
                    status = document.status,
                    approvalReference = document.approvalReference,
                    approvalDate = document.approvalDate
                ) == document
        ) { "Change the SOP revision when changing its content" }
    }
    // This runs only after every document has passed the check, so a failed require writes
    // nothing.
    dao.archiveOfficial()
    dao.putDocuments(docs)
    dao.putDocuments(LearningRepository.demoDocuments())
}
