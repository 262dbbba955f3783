/*
 * Android entry activity that sets its Compose content to SOPReaderApp, wrapped in the app theme.
 */
package com.peltenix.sopreader

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyApplicationTheme { SOPReaderApp() } }
    }
}
