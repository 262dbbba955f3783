/*
 * Sorts a raw list bullet string into a marker kind, and makes manual text ready for display.
 */
package com.peltenix.sopreader

fun listMarker(raw: String): ListMarker {
    val value = raw.trim()
    return when (value) {
        "o", "\u25cb", "\u25e6" -> ListMarker(MarkerKind.HOLLOW_DOT)
        "\uf0a7", "\uf06e", "\u25aa", "\u25a0" -> ListMarker(MarkerKind.SQUARE)
        "\uf0fc", "\u2714", "\u2713", "\u2611" -> ListMarker(MarkerKind.CHECK)
        "\uf0d8", "\u27a4", "\u27a2", "\u00bb", "\u203a" -> ListMarker(MarkerKind.ARROW)
        else -> if (value.matches(Regex("""[0-9A-Za-z]+(?:[.)][0-9A-Za-z]+)*[.)]?""")) && value.isNotEmpty()) ListMarker(MarkerKind.NUMBER, value) else ListMarker(MarkerKind.DOT)
    }
}

fun displayManualText(text: String): String = text.replace('\uf020', ' ')
