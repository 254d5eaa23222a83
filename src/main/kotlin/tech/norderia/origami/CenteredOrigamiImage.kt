/*
 * Draws an image source from an Origami and lays an interactive crop overlay over it. The source
 * is centered in a Box and reports its laid-out position and size back to origami. A full-size
 * overlay above it sends drag events to origami and redraws from origami's cropRect state. Each
 * draw fills everything outside the highlighted crop shape with the background color. It then
 * strokes the crop rectangle with its evenly spaced guidelines, and last lets the optional edge
 * decoration draw on top.
 */
package tech.norderia.origami

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Dp

@Composable
fun OrigamiImage(
    modifier: Modifier = Modifier,
    origami: Origami,
) {
    // Read through the State delegate in the composable body, so the draw lambdas below use the
    // current crop rectangle.
    val cropRect by origami.cropRect

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // After each layout pass, the source's position relative to the outer Box and its pixel
        // size go to origami.
        origami.source.Content(
            modifier = Modifier
                .align(Alignment.Center)
                .onGloballyPositioned { positioned ->
                    origami.onGloballyPositioned(
                        offset = positioned.positionInParent(),
                        size = positioned.size,
                    )
                },
        )

        // Declared after the source, so it draws above it and receives pointer events across the
        // whole area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(origami) {
                    // Gesture detection restarts whenever a different origami is passed as the
                    // pointerInput key. Each drag gives one onDragStart, then repeated onDrag
                    // calls with the pointer position, then onDragEnd. Consuming each change keeps
                    // other gesture handlers from acting on the same movement.
                    detectDragGestures(
                        onDragStart = { position ->
                            origami.onDragStart(position)
                        },
                        onDragEnd = {
                            origami.onDragEnd()
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            origami.onDrag(change.position)
                        },
                    )
                }
                .drawWithCache {
                    // The fill, border and edges draw in this order, so each later layer paints
                    // over the earlier ones.
                    onDrawBehind {
                        // Fill everything outside the highlighted crop shape with the background color
                        clipPath(
                            path = origami.cropArea.highlightedShape.getPath(cropRect),
                            clipOp = ClipOp.Difference,
                            block = { drawRect(brush = SolidColor(origami.colors.backgroundColor)) },
                        )
                        // Draws over the fill, so the border stays visible along the shape's edge.
                        drawCropArea(
                            guidelinesColor = origami.colors.guidelinesColor,
                            guidelinesWidth = origami.cropArea.guidelinesWidth,
                            guidelinesCount = origami.cropArea.guidelinesCount,
                            cropRect = cropRect,
                        )
                        // A null edges value draws no decoration.
                        origami.cropArea.edges?.onDraw(
                            scope = this,
                            cropRect = cropRect,
                            colors = origami.colors,
                        )
                    }
                },
        )
    }
}

/**
 * The crop border is always stroked. Guidelines are skipped when they could not show: a width of
 * zero or less, a count of zero or less, or a transparent color.
 */
private fun DrawScope.drawCropArea(
    guidelinesColor: Color,
    guidelinesWidth: Dp,
    guidelinesCount: Int,
    cropRect: Rect,
) {
    val guidelinesWidthPx = guidelinesWidth.toPx()
    drawRect(
        color = guidelinesColor,
        topLeft = cropRect.topLeft,
        size = cropRect.size,
        style = Stroke(width = guidelinesWidthPx),
    )
    if (guidelinesWidthPx <= 0.0f ||
        guidelinesCount <= 0 ||
        guidelinesColor == Color.Transparent
    ) {
        return
    }
    drawGuidelines(
        guidelinesCount = guidelinesCount,
        guidelinesColor = guidelinesColor,
        guidelinesWidth = guidelinesWidth,
        cropRect = cropRect,
    )
}

/**
 * Dividing by count + 1 keeps every line strictly inside the rectangle. For example, a count of 2
 * on a 300 x 150 rectangle at the origin gives spacings of 100 and 50. That places vertical lines
 * at x = 100 and 200 and horizontal lines at y = 50 and 100, a thirds grid.
 */
private fun DrawScope.drawGuidelines(
    guidelinesCount: Int,
    guidelinesColor: Color,
    guidelinesWidth: Dp,
    cropRect: Rect,
) {
    val strokeWidth = guidelinesWidth.toPx()
    val verticalDistance = cropRect.height / (guidelinesCount + 1)
    val horizontalDistance = cropRect.width / (guidelinesCount + 1)

    // Each pass draws one full-height vertical line and one full-width horizontal line at the same
    // index.
    for (line in 0 until guidelinesCount) {
        drawLine(
            color = guidelinesColor,
            start = Offset(
                x = cropRect.topLeft.x + horizontalDistance * (line + 1),
                y = cropRect.topLeft.y,
            ),
            end = Offset(
                x = cropRect.topLeft.x + horizontalDistance * (line + 1),
                y = cropRect.topLeft.y + cropRect.height,
            ),
            strokeWidth = strokeWidth,
        )

        drawLine(
            color = guidelinesColor,
            start = Offset(
                x = cropRect.topLeft.x,
                y = cropRect.topLeft.y + verticalDistance * (line + 1),
            ),
            end = Offset(
                x = cropRect.topLeft.x + cropRect.width,
                y = cropRect.topLeft.y + verticalDistance * (line + 1),
            ),
            strokeWidth = strokeWidth,
        )
    }
}
