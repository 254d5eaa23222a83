package tech.norderia.origami.util.extensions

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntSize

// A new bitmap of the given size with this one drawn scaled into it.
fun ImageBitmap.scale(
    width: Int,
    height: Int,
): ImageBitmap {
    val scaled = ImageBitmap(width, height)
    // No source rect is given, so the whole bitmap is stretched over width x height.
    Canvas(scaled).drawImageRect(
        image = this,
        dstSize = IntSize(width, height),
        paint = Paint(),
    )
    return scaled
}
