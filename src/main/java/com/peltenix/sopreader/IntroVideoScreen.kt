/*
 * Stand-in for the intro clip, which does not ship with the app: a plain placeholder shape on the
 * brand colour with a Skip button. Like a clip, it finishes by itself after a short time.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun IntroVideoScreen(onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(3000)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(nafletNavy), contentAlignment = Alignment.Center) {
        Box(Modifier.size(96.dp).background(Color.White, CircleShape))
        TextButton(onClick = onFinished, modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)) {
            Text("Skip", color = Color.White)
        }
    }
}
