/*
 * Lays out three reader tools spaced evenly across a full-width row, padded clear of the
 * navigation bar. The first two only set caller-owned MutableState flags to true and never reset
 * them. The third does not change dark itself; it sends the flipped value through onDark.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun ReaderToolsRow(
    dark: Boolean,
    onDark: (Boolean) -> Unit,
    showContents: MutableState<Boolean>,
    showTextOptions: MutableState<Boolean>
) = Row(
    Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(horizontal = 8.dp, vertical = 6.dp),
    Arrangement.SpaceEvenly,
    Alignment.Top
) {
    ReaderTool("Contents", Icons.Filled.FormatListBulleted) { showContents.value = true }
    ReaderTool("Text size", Icons.Filled.TextFields) { showTextOptions.value = true }
    // The label and icon name the mode a tap switches to, so when dark is true the tool reads
    // Light and sends onDark(false).
    ReaderTool(if (dark) "Light" else "Dark", if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode) {
        onDark(!dark)
    }
}

/**
 * One tool: its icon above its label, in a text button; the label also names the tool for
 * accessibility, so the icon has no description of its own.
 */
@Composable
private fun ReaderTool(label: String, icon: ImageVector, onClick: () -> Unit) = TextButton(onClick = onClick) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null)
        Text(label)
    }
}
