/*
 * Builds two Compose cards for a credits screen. One lists document standards with their version
 * labels and preparers. The other shows a developer credit with a button that opens a web page.
 * The credits card reads the fixed documentCredits list and draws each entry as an icon beside its
 * title and preparer rows. Its expanded flag decides whether it draws every entry or only the
 * first three. The developer card sends a view intent on click and keeps a local flag for a failed
 * launch, which shows a fallback message below the button.
 */
package com.peltenix.sopreader

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fixed, ordered list that feeds DocumentCreditsCard. Its order is the display order, and each
 * entry's preparedBy list is drawn top to bottom. A version label is plain text printed as is, so
 * one label can cover several versions.
 */
private val documentCredits = listOf(
    DocumentCredit("Brand Standard", Icons.Default.Style, listOf(
        PreparationCredit("V1", "Jonas"),
        PreparationCredit("V2", "Mira")
    )),
    DocumentCredit("Room Division Standard", Icons.Default.Hotel, listOf(
        PreparationCredit("V1", "Tomas")
    )),
    DocumentCredit("Food and Beverage Division Standard", Icons.Default.Restaurant, listOf(
        PreparationCredit("V1", "Greta"),
        PreparationCredit("V2", "Hanna")
    )),
    DocumentCredit("Marketing Department", Icons.Default.Campaign, listOf(
        PreparationCredit("V1", "Lukas")
    )),
    DocumentCredit("Human Resources Development Division Standard", Icons.Default.Groups, listOf(
        PreparationCredit("V1", "Petra"),
        PreparationCredit("V2", "Lukas")
    )),
    DocumentCredit("Finance Department", Icons.Default.AccountBalance, listOf(
        PreparationCredit("V1", "Oskar")
    )),
    DocumentCredit("IT Standard", Icons.Default.Computer, listOf(
        PreparationCredit("V1 & V2", "Sofia")
    )),
    DocumentCredit("Safety and Security Standard", Icons.Default.Shield, listOf(
        PreparationCredit("V1", "Lukas")
    )),
    DocumentCredit("Engineering & Maintenance Standard", Icons.Default.Engineering, listOf(
        PreparationCredit("V1", "Jonas"),
        PreparationCredit("V2", "Viktor")
    ))
)

/**
 * Takes no parameters and reads only documentCredits, so every instance shows the same content and
 * keeps its own expanded flag.
 */
@Composable
fun DocumentCreditsCard() {
    // rememberSaveable keeps the expanded choice when the activity is recreated, for example on
    // rotation, so the list does not fall back to three entries.
    var expanded by rememberSaveable { mutableStateOf(false) }

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Description, null, Modifier.size(27.dp), tint = MaterialTheme.colorScheme.tertiary)
                Column(Modifier.weight(1f)) {
                    Text("Document credits", style = MaterialTheme.typography.titleLarge)
                    // The count in this subtitle is literal text and is not read from
                    // documentCredits.
                    Text("9 standards · Preparers & versions", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Collapsed view shows only the first three standards.
            val visible = if (expanded) documentCredits else documentCredits.take(3)
            // Dividers go only between entries, never above the first. Collapsed, three entries at
            // indexes 0, 1 and 2 get dividers before 1 and 2, two in all. Expanded, nine entries
            // get eight.
            visible.forEachIndexed { index, credit ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Top alignment keeps the icon level with the title when the preparer rows make
                // the text column taller than the icon.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium) {
                        Icon(credit.icon, null, Modifier.padding(8.dp).size(22.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(credit.title, style = MaterialTheme.typography.titleMedium)
                        Text("Prepared by", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        credit.preparedBy.forEach { preparer ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The version label keeps its natural width. weight(1f) on the
                                // name gives it the rest of the row, where long names wrap.
                                Text(preparer.versions, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold)
                                Text(preparer.person, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            // Toggling recomposes the card. The visible list switches between take(3) and the full
            // list, and the button label flips to match.
            OutlinedButton({ expanded = !expanded }, Modifier.fillMaxWidth()) {
                Text(if (expanded) "Show less" else "Show all")
            }
        }
    }
}

@Composable
fun DeveloperCreditCard() {
    val context = LocalContext.current
    // Plain remember, so the error flag lasts only while this card stays in composition and starts
    // again as false when the card is recreated.
    var linkError by remember { mutableStateOf(false) }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(color = nafletNavy, shape = MaterialTheme.shapes.medium) {
                    Icon(Icons.Default.Person, null, Modifier.padding(10.dp).size(24.dp), tint = Color.White)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("DEVELOPED BY", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Sofia K.", style = MaterialTheme.typography.titleLarge)
                    Text("IT Manager · Devstudio.example", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            TextButton(
                onClick = {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext is
                        // not an Activity. If no app handles the view intent, startActivity throws
                        // and the next line is skipped.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.devstudio.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        // Cleared only after a launch that did not throw, so a message left from
                        // an earlier failed tap goes away once a later tap works.
                        linkError = false
                    } catch (_: ActivityNotFoundException) {
                        // Both caught failures set the same flag. Any other exception is not
                        // caught here.
                        linkError = true
                    } catch (_: SecurityException) {
                        linkError = true
                    }
                },
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                Text("Visit www.devstudio.example")
            }
            // Shown only while linkError is true. The text is the same whether no handler was
            // found or the launch was refused.
            if (linkError) Text("No browser is available. Visit www.devstudio.example from a browser when connected.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
