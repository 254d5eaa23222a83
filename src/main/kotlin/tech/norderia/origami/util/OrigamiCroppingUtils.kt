package tech.norderia.origami.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlin.math.max
import kotlin.math.min

// Pixels around a corner that grab it; drags are reported where they pass the touch slop (18 dp for
// touch), not where the pointer went down.
private const val GRAB_RADIUS = 40f

// Keeps the crop rect inside an area and moves or resizes it as the user drags.
class OrigamiCroppingUtils(
    val aspectRatio: Float?,
) {
    // The first form's canvas, or the second form's image bounds.
    var area by mutableStateOf(Rect.Zero)
        private set
    val canvasSize: Size get() = area.size

    var origamiCropRect: OrigamiCropRect by mutableStateOf(Rect.Zero)
        private set

    // Null when nothing is grabbed.
    private var dragStart: Offset? = null
    private var dragStartRect = Rect.Zero

    // Null when the whole rect is grabbed.
    private var grabbedCorner: Offset? = null

    fun onCanvasSizeChanged(size: IntSize) = onAreaChanged(Rect(Offset.Zero, size.toSize()))

    fun onAreaChanged(area: Rect) {
        // Equal bounds leave the user's rect alone. Any other area re-centres the rect at the
        // largest size and discards the user's edits.
        if (area == this.area) return
        this.area = area
        val size = largestSize()
        // E.g. a 300 x 200 area with ratio 1 gives a 200 x 200 rect at (50, 0).
        origamiCropRect = Rect(offset = area.center - Offset(size.width / 2, size.height / 2), size = size)
    }

    /**
     * A touch within GRAB_RADIUS of the nearest corner resizes, and a touch inside the rect moves
     * it. Any other touch leaves dragStart null and is ignored.
     */
    fun onDragStart(touchPoint: Offset) {
        val rect = origamiCropRect
        val nearestCorner =
            listOf(rect.topLeft, rect.topRight, rect.bottomLeft, rect.bottomRight)
                .minBy { (it - touchPoint).getDistance() }
        val cornerGrabbed = (nearestCorner - touchPoint).getDistance() <= GRAB_RADIUS
        grabbedCorner = nearestCorner.takeIf { cornerGrabbed }
        dragStart = touchPoint.takeIf { cornerGrabbed || rect.contains(touchPoint) }
        dragStartRect = rect
    }

    fun onDrag(position: Offset) {
        // Movement is measured from the drag start, not the last event, so clamping never
        // accumulates.
        val movement = position - (dragStart ?: return)
        val corner = grabbedCorner
        origamiCropRect =
            if (corner == null) {
                // Clamped to the far edge first and then the near one, so a rect wider than the
                // area sits at area.left.
                val left = (dragStartRect.left + movement.x).coerceAtMost(area.right - dragStartRect.width)
                val top = (dragStartRect.top + movement.y).coerceAtMost(area.bottom - dragStartRect.height)
                Rect(Offset(left.coerceAtLeast(area.left), top.coerceAtLeast(area.top)), dragStartRect.size)
            } else {
                resize(corner, target = corner + movement)
            }
    }

    fun onDragEnd() {
        dragStart = null
    }

    // The grabbed corner goes toward target while the opposite corner stays.
    private fun resize(
        corner: Offset,
        target: Offset,
    ): Rect {
        // The opposite corner, mirrored through the centre: corner (300, 200) of (0, 0, 300, 200)
        // gives (0, 0).
        val fixed = dragStartRect.center * 2f - corner
        // 1 when the grabbed corner lies right of (or below) the fixed one, else -1.
        val directionX = if (corner.x > fixed.x) 1f else -1f
        val directionY = if (corner.y > fixed.y) 1f else -1f
        val maxWidth = if (directionX > 0) area.right - fixed.x else fixed.x - area.left
        val maxHeight = if (directionY > 0) area.bottom - fixed.y else fixed.y - area.top
        val minSize = minimumSize()
        // Negative once the pointer passes the fixed corner. The minimum size then applies, so the
        // rect never flips over.
        val wantedWidth = directionX * (target.x - fixed.x)
        val wantedHeight = directionY * (target.y - fixed.y)
        val size =
            if (aspectRatio == null) {
                Size(
                    width = wantedWidth.coerceAtMost(maxWidth).coerceAtLeast(minSize.width),
                    height = wantedHeight.coerceAtMost(maxHeight).coerceAtLeast(minSize.height),
                )
            } else {
                // The axis the pointer went further along decides.
                val width =
                    max(wantedWidth, wantedHeight * aspectRatio)
                        .coerceAtMost(min(maxWidth, maxHeight * aspectRatio))
                        .coerceAtLeast(minSize.width)
                Size(width, width / aspectRatio)
            }
        val moved = fixed + Offset(directionX * size.width, directionY * size.height)
        return Rect(min(fixed.x, moved.x), min(fixed.y, moved.y), max(fixed.x, moved.x), max(fixed.y, moved.y))
    }

    // The largest rect of the aspect ratio in the area; the whole area when there is no ratio.
    private fun largestSize(): Size {
        val width = aspectRatio?.let { min(area.width, area.height * it) } ?: area.width
        return Size(width, aspectRatio?.let { width / it } ?: area.height)
    }

    // Large enough that the corners' grab zones don't overlap, and no larger than the area allows.
    private fun minimumSize(): Size {
        val side = 2 * GRAB_RADIUS
        val largest = largestSize()
        // With ratio 2 the minimum is 160 x 80, and with ratio 0.5 it is 80 x 160. Both are capped
        // by the largest size.
        val width = min(aspectRatio?.let { max(side, side * it) } ?: side, largest.width)
        return Size(width, aspectRatio?.let { width / it } ?: min(side, largest.height))
    }
}
