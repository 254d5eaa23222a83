package tech.norderia.origami.style

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tech.norderia.origami.util.OrigamiCropRect

// Marks the corners of the crop rect, the places a corner can be grabbed.
data class OrigamiEdges(
    val length: Dp = 16.dp,
    val width: Dp = 4.dp,
) {
    /**
     * Draws two arms of the given length at each corner in guidelinesColor. Each arm is width wide
     * and centred on the outline.
     */
    fun onDraw(
        scope: DrawScope,
        cropRect: OrigamiCropRect,
        colors: OrigamiColors,
    ) = with(scope) {
        listOf(cropRect.topLeft, cropRect.topRight, cropRect.bottomLeft, cropRect.bottomRight).forEach { corner ->
            // Each mark runs from the corner along both sides, toward the rect's centre.
            val alongX = Offset(if (corner.x < cropRect.center.x) length.toPx() else -length.toPx(), 0f)
            // When the rect has no height, corner.y equals center.y, so every vertical arm points
            // up.
            val alongY = Offset(0f, if (corner.y < cropRect.center.y) length.toPx() else -length.toPx())
            listOf(alongX, alongY).forEach { along ->
                drawLine(
                    color = colors.guidelinesColor,
                    start = corner,
                    end = corner + along,
                    strokeWidth = width.toPx(),
                )
            }
        }
    }
}
