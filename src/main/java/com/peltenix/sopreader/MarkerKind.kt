/*
 * Bullet shapes a list marker can take; only NUMBER carries a label.
 */
package com.peltenix.sopreader

enum class MarkerKind { DOT, HOLLOW_DOT, SQUARE, CHECK, ARROW, NUMBER }
