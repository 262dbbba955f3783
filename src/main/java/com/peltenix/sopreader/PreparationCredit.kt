/*
 * Pairs a versions string with the person credited.
 */
package com.peltenix.sopreader

internal data class PreparationCredit(val versions: String, val person: String)
