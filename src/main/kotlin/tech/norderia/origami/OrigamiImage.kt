/*
 * Shows an Origami's bitmap on a full-size Canvas, dims everything outside the crop shape, and
 * draws the crop frame, its guidelines and any edges over it. One OrigamiCroppingUtils instance,
 * held in Compose state, is shared by three callers: size changes report the canvas size to it,
 * drag gestures move the crop through it, and the draw lambda reads its canvas size and crop rect.
 * The current instance is also assigned to the Origami on every recomposition. A change of aspect
 * ratio replaces the instance while keeping its measured area.
 */
package tech.norderia.origami

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import tech.norderia.origami.style.OrigamiColors
import tech.norderia.origami.style.OrigamiCropArea
import tech.norderia.origami.util.OrigamiCropRect
import tech.norderia.origami.util.OrigamiCroppingUtils
import tech.norderia.origami.util.extensions.scale

@Composable
fun OrigamiImage(
    origami: Origami,
    modifier: Modifier = Modifier,
    colors: OrigamiColors = OrigamiColors.defaults(),
    cropArea: OrigamiCropArea = OrigamiCropArea(),
) {
    // The helper sits in a MutableState so that lambdas remembered only once, such as
    // onSizeChange, always reach the current instance rather than the one they first captured.
    val croppingUtilsState = remember {
        mutableStateOf(
            OrigamiCroppingUtils(cropArea.aspectRatio),
        )
    }
    // A new aspect ratio needs a new helper; it takes over the canvas, which onSizeChanged won't
    // report again.
    if (croppingUtilsState.value.aspectRatio != cropArea.aspectRatio) {
        val canvasArea = croppingUtilsState.value.area
        croppingUtilsState.value =
            OrigamiCroppingUtils(cropArea.aspectRatio).apply { onAreaChanged(canvasArea) }
    }
    val croppingUtils = croppingUtilsState.value
    // Reassigned on every recomposition, so the Origami always holds the instance that the canvas
    // is drawing and updating.
    origami.origamiCroppingUtils = croppingUtils

    // Remembered with no keys; it reads the helper through the state, so it still works after the
    // helper is replaced.
    val onSizeChange = remember {
        { size: IntSize ->
            croppingUtilsState.value.onCanvasSizeChanged(size)
        }
    }
    // Keyed on the helper, so pointerInput restarts the gesture detector when the helper is
    // replaced; that keeps the captured croppingUtils in onDragEnd the same as the state's value.
    val pointerBlock: suspend PointerInputScope.() -> Unit =
        remember(croppingUtils) {
            {
                detectDragGestures(
                    onDragStart = { touchPoint -> croppingUtilsState.value.onDragStart(touchPoint) },
                    onDragEnd = { croppingUtils.onDragEnd() },
                    onDrag = { change, _ ->
                        change.consume()
                        croppingUtilsState.value.onDrag(change.position)
                    },
                )
            }
        }

    // Rebuilt when any key changes; the canvas size is read through the state so it is current
    // when each frame is drawn.
    val onDraw: DrawScope.() -> Unit =
        remember(origami, cropArea, croppingUtils, colors) {
            {
                drawBitmap(origami.imageBitmap, croppingUtilsState.value.canvasSize)

                // Dim everything outside the highlighted crop shape
                val highlightPath = cropArea.highlightedShape.getPath(croppingUtils.origamiCropRect)
                // Difference clipping confines the fill to the area outside the path, and drawRect
                // with no size covers the whole draw area.
                clipPath(highlightPath, ClipOp.Difference) {
                    drawRect(brush = SolidColor(colors.backgroundColor))
                }

                drawCropArea(
                    guidelinesColor = colors.guidelinesColor,
                    guidelinesWidth = cropArea.guidelinesWidth,
                    guidelinesCount = cropArea.guidelinesCount,
                    origamiCropRect = croppingUtils.origamiCropRect,
                )

                // Edges are optional; when they are null, no edge decoration is drawn.
                cropArea.edges?.onDraw(this, croppingUtils.origamiCropRect, colors)
            }
        }

    Canvas(
        modifier =
            modifier
                .fillMaxSize()
                .onSizeChanged(onSizeChange)
                .pointerInput(croppingUtils, pointerBlock),
        onDraw = onDraw,
    )
}

// Scales the bitmap to fit the canvas while keeping its aspect ratio
private fun DrawScope.drawBitmap(
    bitmap: ImageBitmap,
    canvasSize: Size,
) {
    // Width over height, for example 1.6 for an 800x500 bitmap.
    val bitmapAspect = bitmap.width.toFloat() / bitmap.height
    // When the canvas is relatively wider than the bitmap, the height fills the canvas; otherwise
    // the width does. For example, a 1000x500 canvas (ratio 2) with an 800x800 bitmap (aspect 1)
    // gives 500x500. Both values are truncated to whole pixels.
    val (targetWidth, targetHeight) =
        if (canvasSize.width / canvasSize.height > bitmapAspect) {
            canvasSize.height.toInt().let { (it * bitmapAspect).toInt() to it }
        } else {
            canvasSize.width.toInt().let { it to (it / bitmapAspect).toInt() }
        }

    // Drawn at the canvas origin, because no offset is passed.
    drawImage(bitmap.scale(targetWidth, targetHeight))
}

private fun DrawScope.drawCropArea(
    guidelinesColor: Color,
    guidelinesWidth: Dp,
    guidelinesCount: Int,
    origamiCropRect: OrigamiCropRect,
) {
    // The frame is drawn whenever this function runs, even when no guidelines follow.
    drawRect(
        color = guidelinesColor,
        topLeft = origamiCropRect.topLeft,
        size = origamiCropRect.size,
        style = Stroke(width = guidelinesWidth.toPx()),
    )
    // Guidelines need both a positive width and at least one line.
    if (guidelinesWidth > 0.dp && guidelinesCount > 0) {
        drawGuidelines(guidelinesCount, guidelinesColor, guidelinesWidth, origamiCropRect)
    }
}

private fun DrawScope.drawGuidelines(
    guidelinesCount: Int,
    guidelinesColor: Color,
    guidelinesWidth: Dp,
    origamiCropRect: OrigamiCropRect,
) {
    val guidelineWidthPx = guidelinesWidth.toPx()
    // The crop is split into count + 1 equal bands. For example, count 2 with a height of 300
    // gives a step of 100, so lines fall at 100 and 200.
    val guidelineVerticalStep = origamiCropRect.size.height / (guidelinesCount + 1)
    val guidelineHorizontalStep = origamiCropRect.size.width / (guidelinesCount + 1)
    // Each pass draws one vertical and one horizontal line at the same band index, so there are
    // count lines in each direction.
    repeat(guidelinesCount) {
        drawLine(
            color = guidelinesColor,
            start =
                Offset(
                    x = origamiCropRect.topLeft.x + guidelineHorizontalStep * (it + 1),
                    y = origamiCropRect.topLeft.y,
                ),
            end =
                Offset(
                    x = origamiCropRect.topLeft.x + guidelineHorizontalStep * (it + 1),
                    y = origamiCropRect.topLeft.y + origamiCropRect.size.height,
                ),
            strokeWidth = guidelineWidthPx,
        )
        drawLine(
            color = guidelinesColor,
            start =
                Offset(
                    x = origamiCropRect.topLeft.x,
                    y = origamiCropRect.topLeft.y + guidelineVerticalStep * (it + 1),
                ),
            end =
                Offset(
                    x = origamiCropRect.topLeft.x + origamiCropRect.size.width,
                    y = origamiCropRect.topLeft.y + guidelineVerticalStep * (it + 1),
                ),
            strokeWidth = guidelineWidthPx,
        )
    }
}
