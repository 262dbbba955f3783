/*
 * One department of the SOP catalog, by its unique id and display name.
 */
package com.peltenix.sopreader

data class LearningDepartment(val id: String, val name: String)
