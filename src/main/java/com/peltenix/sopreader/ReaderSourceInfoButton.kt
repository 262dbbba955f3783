/*
 * Renders a Close text button that sets the caller's showSourceInfo flag to false when tapped.
 */
package com.peltenix.sopreader

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ReaderSourceInfoButton(showSourceInfo: MutableState<Boolean>) =
    TextButton({ showSourceInfo.value = false }) { Text("Close") }
