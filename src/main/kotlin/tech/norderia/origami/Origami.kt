package tech.norderia.origami

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import tech.norderia.origami.style.OrigamiColors
import tech.norderia.origami.style.OrigamiCropArea
import tech.norderia.origami.util.OrigamiCroppingUtils
import kotlin.math.min

// An image to crop and its cropping state; the second form of OrigamiImage draws with cropArea and colors.
class Origami(
    val imageBitmap: ImageBitmap,
    val cropArea: OrigamiCropArea = OrigamiCropArea(),
    val colors: OrigamiColors = OrigamiColors.defaults(),
) {
    // State, so cropRect follows when the first form hands over its own.
    var origamiCroppingUtils by mutableStateOf(OrigamiCroppingUtils(cropArea.aspectRatio))

    /**
     * Reads both the helper and its rect as state, so this updates when the rect moves or a new
     * helper is assigned.
     */
    val cropRect: State<Rect> = derivedStateOf { origamiCroppingUtils.origamiCropRect }

    val source = Source()

    /**
     * Inner, so Content reaches this Origami's imageBitmap.
     */
    inner class Source {
        // Fitted without filling, so the laid-out bounds are exactly the drawn image.
        @Composable
        fun Content(modifier: Modifier) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Fit,
            )
        }
    }

    /**
     * The offset is relative to the box that also hosts the gesture overlay, so image bounds and
     * drag positions share coordinates.
     */
    fun onGloballyPositioned(
        offset: Offset,
        size: IntSize,
    ) = origamiCroppingUtils.onAreaChanged(Rect(offset, size.toSize()))

    fun onDragStart(position: Offset) = origamiCroppingUtils.onDragStart(position)

    fun onDrag(position: Offset) = origamiCroppingUtils.onDrag(position)

    fun onDragEnd() = origamiCroppingUtils.onDragEnd()

    // The image's pixels under the crop rect. The area shows the image from its top-left corner at the
    // fit scale; the first form's rect may reach past the image.
    fun crop(): ImageBitmap {
        val area = origamiCroppingUtils.area
        val rect = origamiCroppingUtils.origamiCropRect
        // The fit scale, e.g. an 800 x 800 image shown in a 400 x 400 area gives 0.5.
        val scale = min(area.width / imageBitmap.width, area.height / imageBitmap.height)
        // Screen positions become pixels by dividing by the scale and truncating: a left edge 50
        // px into the area is pixel 100 at scale 0.5.
        val left = ((rect.left - area.left) / scale).toInt().coerceIn(0, imageBitmap.width)
        val top = ((rect.top - area.top) / scale).toInt().coerceIn(0, imageBitmap.height)
        // Coerced to at least left, as bottom is to top, so the size is never negative.
        val right = ((rect.right - area.left) / scale).toInt().coerceIn(left, imageBitmap.width)
        val bottom = ((rect.bottom - area.top) / scale).toInt().coerceIn(top, imageBitmap.height)
        val size = IntSize(right - left, bottom - top)
        val cropped = ImageBitmap(size.width, size.height)
        // Source and destination are the same size, so pixels are copied without scaling.
        Canvas(cropped).drawImageRect(
            image = imageBitmap,
            srcOffset = IntOffset(left, top),
            srcSize = size,
            dstSize = size,
            paint = Paint(),
        )
        return cropped
    }
}
