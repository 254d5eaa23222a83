/*
 * Calls OrigamiCroppingUtils directly, with no composition or touch slop, so the whole movement
 * reaches onDrag and exact rects can be asserted.
 */
package tech.norderia.origami.util

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import org.junit.Assert.assertEquals
import org.junit.Test

class OrigamiCroppingUtilsTest {
    private fun drag(
        croppingUtils: OrigamiCroppingUtils,
        from: Offset,
        to: Offset,
    ) {
        croppingUtils.onDragStart(from)
        croppingUtils.onDrag(to)
        croppingUtils.onDragEnd()
    }

    @Test
    fun resizingKeepsTheAspectRatio() {
        val croppingUtils = OrigamiCroppingUtils(aspectRatio = 2f).apply { onCanvasSizeChanged(IntSize(400, 400)) }
        assertEquals(Rect(0f, 100f, 400f, 300f), croppingUtils.origamiCropRect)

        // The pointer went further down than left, so the height decides.
        drag(croppingUtils, from = Offset(395f, 295f), to = Offset(245f, 275f))
        // Grabbing (400, 300) fixes (0, 100); the wanted width is 250 and the wanted height gives
        // 180 x 2 = 360, and the larger wins, making 360 x 180.
        assertEquals(Rect(0f, 100f, 360f, 280f), croppingUtils.origamiCropRect)
    }

    @Test
    fun theRectStaysInTheAreaAndAboveItsLeastSize() {
        val croppingUtils = OrigamiCroppingUtils(aspectRatio = null)
        croppingUtils.onAreaChanged(Rect(100f, 50f, 500f, 350f))

        drag(croppingUtils, from = Offset(495f, 345f), to = Offset(0f, 0f))
        // The target (5, 5) lies past the fixed corner (100, 50), so both sides fall to the least
        // size of 80.
        assertEquals(Rect(100f, 50f, 180f, 130f), croppingUtils.origamiCropRect)

        drag(croppingUtils, from = Offset(140f, 90f), to = Offset(1000f, 1000f))
        // (140, 90) is about 57 px from the nearest corners, so the rect moves whole and stops 80
        // px from the right and bottom edges.
        assertEquals(Rect(420f, 270f, 500f, 350f), croppingUtils.origamiCropRect)
    }

    @Test
    fun aDragFromOutsideTheRectChangesNothing() {
        val croppingUtils = OrigamiCroppingUtils(aspectRatio = 1f).apply { onCanvasSizeChanged(IntSize(400, 200)) }

        drag(croppingUtils, from = Offset(20f, 100f), to = Offset(200f, 100f))
        // (20, 100) is outside the square (100, 0, 300, 200) and far from its corners, so nothing
        // is grabbed.
        assertEquals(Rect(100f, 0f, 300f, 200f), croppingUtils.origamiCropRect)
    }
}
