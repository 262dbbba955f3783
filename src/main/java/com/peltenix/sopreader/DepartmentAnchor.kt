package com.peltenix.sopreader

/**
 * Une entrée du SOMMAIRE d'un service (chaque section = un SOP, repéré par
 * son nom et son titre).
 *
 * `blockIndex` pointe le bloc EXACT où la section commence.
 */
data class DepartmentAnchor(val name: String, val blockIndex: Int, val title: String)
