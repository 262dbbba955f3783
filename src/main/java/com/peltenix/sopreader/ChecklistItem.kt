/*
 * One line of a SOP's checklist.
 */
package com.peltenix.sopreader

data class ChecklistItem(val text: String)
