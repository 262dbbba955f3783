/*
 * The app's MaterialTheme: a light colour scheme around the brand navy, which cards also use.
 */
package com.peltenix.sopreader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val nafletNavy = Color(0xFF1F3A5F)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = nafletNavy), content = content)
}
