/*
 * Parses raw text as a JSON object, giving null when the text is absent or malformed.
 */
package com.peltenix.sopreader

import org.json.JSONObject

fun parseManualJsonOrNull(raw: String?): JSONObject? = runCatching { raw?.let(::JSONObject) }.getOrNull()
