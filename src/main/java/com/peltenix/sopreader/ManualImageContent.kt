/*
 * Shows a bitmap in a viewer that can be zoomed and panned, with zoom-out, zoom-in and close
 * buttons above it. The caller owns all the state through hoisted MutableStates: scale, pan
 * offsets and the expanded flag. The buttons and the pinch gesture write these values, and the
 * image's graphics layer reads them. Setting expanded to false is the viewer's only way to ask to
 * be dismissed.
 */
package com.peltenix.sopreader

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
internal fun ManualImageContent(
    scale: MutableFloatState,
    expanded: MutableState<Boolean>,
    panX: MutableFloatState,
    panY: MutableFloatState,
    bitmap: ImageBitmap,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tap takes off 0.5 and stops at 1, so 1.5 becomes 1.0, and 1.0 stays 1.0.
            TextButton(onClick = { scale.floatValue = (scale.floatValue - 0.5f).coerceAtLeast(1f) }) {
                Text("缩小")
            }
            // Each tap adds 0.5 up to a cap of 5, so 4.8 becomes 5.0. Only this button has the
            // cap; the gesture handler below clamps only the lower bound.
            TextButton(onClick = { scale.floatValue = (scale.floatValue + 0.5f).coerceAtMost(5f) }) {
                Text("扩大")
            }
            // Only clears the flag; the caller decides what to hide.
            TextButton(onClick = { expanded.value = false }) {
                Text("关闭")
            }
        }
        // clipToBounds keeps the scaled image from drawing outside this 400dp box.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(400.dp)
                    .clipToBounds()
                    .pointerInput(Unit) {
                        // The Unit key keeps one detector across recompositions, and it reads
                        // through the state objects, so it always sees current values. Zoom
                        // multiplies: a scale of 2 with a zoom of 1.1 gives 2.2.
                        detectTransformGestures { _, pan, zoom, _ ->
                            val nextScale =
                                (scale.floatValue * zoom).coerceAtLeast(1f)
                            scale.floatValue = nextScale
                            // Pan builds up only while zoomed in. Back at scale 1, it resets to 0
                            // so the image sits centred again.
                            if (nextScale > 1f) {
                                panX.floatValue = panX.floatValue + pan.x
                                panY.floatValue = panY.floatValue + pan.y
                            } else {
                                panX.floatValue = 0f
                                panY.floatValue = 0f
                            }
                        }
                    },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = "Enlarged manual image",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // These state reads happen inside the layer block, so changes redraw
                            // the image without recomposing it.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = panX.floatValue
                            translationY = panY.floatValue
                        },
            )
        }
    }
}
