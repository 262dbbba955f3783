/*
 * The settings page: reading font size (14 to 28), dark theme, the content release and app
 * version, buttons to reset preferences, clear bookmarks and reset reading progress, and the
 * document and developer credit cards.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(
    padding: PaddingValues,
    fontSize: Int,
    darkTheme: Boolean,
    contentRelease: String,
    onFontSizeChange: (Int) -> Unit,
    onDarkThemeChange: (Boolean) -> Unit,
    onReset: () -> Unit,
    appVersion: String,
    onClearBookmarks: () -> Unit,
    onResetProgress: () -> Unit
) {
    Column(
        Modifier
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Settings", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Font size: $fontSize")
        // One step per size from 14 to 28, so the slider only stops on whole sizes.
        Slider(
            value = fontSize.toFloat(),
            onValueChange = { onFontSizeChange(it.roundToInt().coerceIn(14, 28)) },
            valueRange = 14f..28f,
            steps = 13
        )
        // The whole row toggles, so the label is a tap target too.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(darkTheme, role = Role.Switch, onValueChange = onDarkThemeChange),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Dark theme", Modifier.weight(1f))
            Switch(checked = darkTheme, onCheckedChange = null)
        }
        Text("Content release: $contentRelease")
        Text("App version: $appVersion")
        OutlinedButton(onReset, Modifier.fillMaxWidth()) { Text("Reset preferences") }
        OutlinedButton(onClearBookmarks, Modifier.fillMaxWidth()) { Text("Clear bookmarks") }
        OutlinedButton(onResetProgress, Modifier.fillMaxWidth()) { Text("Reset reading progress") }
        DocumentCreditsCard()
        DeveloperCreditCard()
    }
}
