/*
 * Pairs a versions string with the person credited; private to this file.
 */
package com.peltenix.sopreader

private data class PreparationCredit(val versions: String, val person: String)
