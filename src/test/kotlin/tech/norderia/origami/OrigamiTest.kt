/*
 * Lays out OrigamiImage with the Compose test rule, drives it with real swipes, then checks the
 * cropRect, the captured screen and what crop returns. Each image is four flat quarters, so the
 * expected colour of a pixel follows from where it lies. Drags are reported only past the touch
 * slop, so the rect moves less than the pointer and most checks use ranges.
 */
package tech.norderia.origami

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import tech.norderia.origami.style.OrigamiCropArea

// At density 1, so dp and pixels are the same.
class OrigamiTest {
    @get:Rule
    val rule = createComposeRule()

    private val quarterColors = listOf(Color.Red, Color.Green, Color.Blue, Color.Yellow)

    // Red, green, blue and yellow quarters, left to right and top to bottom.
    private fun quartersImage(
        width: Int,
        height: Int,
    ): ImageBitmap {
        val image = ImageBitmap(width, height)
        val canvas = Canvas(image)
        quarterColors.forEachIndexed { index, color ->
            val left = (index % 2) * width / 2f
            val top = (index / 2) * height / 2f
            canvas.drawRect(Rect(left, top, left + width / 2f, top + height / 2f), Paint().apply { this.color = color })
        }
        return image
    }

    private fun swipe(
        from: Offset,
        to: Offset,
    ) = rule.onRoot().performTouchInput { swipe(start = from, end = to) }

    @Test
    fun firstFormResizesAndMovesTheRectAndDimsOutsideIt() {
        val origami = Origami(quartersImage(width = 300, height = 200))
        rule.setContent { Box(Modifier.size(300.dp, 200.dp)) { OrigamiImage(origami) } }
        assertEquals(Rect(0f, 0f, 300f, 200f), origami.cropRect.value)

        // The swipe starts 5 px inside the bottom-right corner, within the grab radius, so that
        // corner is grabbed and the top-left stays at the origin.
        swipe(from = Offset(295f, 195f), to = Offset(180f, 140f))
        val resized = origami.cropRect.value
        assertEquals(Offset.Zero, resized.topLeft)
        assertTrue(resized.toString(), resized.right in 180f..250f && resized.bottom in 140f..190f)

        // (60, 60) is inside the rect and too far from every corner, so the whole rect moves, and
        // the rightward movement pushes it against the area's right edge.
        swipe(from = Offset(60f, 60f), to = Offset(200f, 100f))
        val moved = origami.cropRect.value
        assertEquals(resized.size, moved.size)
        assertEquals(300f, moved.right)
        assertTrue(moved.toString(), moved.top > 0f && moved.bottom <= 200f)

        rule.waitForIdle()
        val pixels = rule.onRoot().captureToImage().toPixelMap()
        // The lower-left corner is blue under the dim, the rect's centre is clear.
        assertEquals(0.4f, pixels[3, 197].blue, 0.02f)
        assertEquals(quarterColors[3], pixels[moved.center.x.toInt() + 5, moved.center.y.toInt() + 5])
    }

    @Test
    fun firstFormTakesANewAspectRatio() {
        val origami = Origami(quartersImage(width = 300, height = 200))
        var cropArea by mutableStateOf(OrigamiCropArea())
        rule.setContent { Box(Modifier.size(300.dp, 200.dp)) { OrigamiImage(origami, cropArea = cropArea) } }
        // cropArea is state, so this recomposes with ratio 1; the largest square in 300 x 200 is
        // 200 wide, centred at x 150, hence left 50.
        cropArea = OrigamiCropArea(aspectRatio = 1f)
        rule.waitForIdle()
        assertEquals(Rect(50f, 0f, 250f, 200f), origami.cropRect.value)
    }

    @Test
    fun secondFormKeepsTheRectOnTheCentredImage() {
        val origami = Origami(quartersImage(width = 300, height = 150), cropArea = OrigamiCropArea(aspectRatio = 1f))
        // A 300 x 150 image fits 300 x 300 at scale 1, centred with its top at 75; the largest
        // square is 150, centred on (150, 150).
        rule.setContent { OrigamiImage(Modifier.size(300.dp, 300.dp), origami) }
        assertEquals(Rect(75f, 75f, 225f, 225f), origami.cropRect.value)

        // The swipe starts at the centre, far from every corner, so the rect moves whole; its
        // upward movement stops at the image's top, 75.
        swipe(from = Offset(150f, 150f), to = Offset(100f, 0f))
        val moved = origami.cropRect.value
        assertEquals(75f, moved.top)
        assertTrue(moved.toString(), moved.left < 75f && moved.size.width == 150f)
    }

    @Test
    fun cropGivesThePixelsUnderTheRectAtTheFitScale() {
        // 800 x 800 fitted into 400 x 400: half scale.
        val origami = Origami(quartersImage(width = 800, height = 800))
        rule.setContent { OrigamiImage(Modifier.size(400.dp, 400.dp), origami) }
        swipe(from = Offset(398f, 398f), to = Offset(150f, 150f))

        val rect = origami.cropRect.value
        assertTrue(rect.toString(), rect.right < 200f && rect.bottom < 200f)
        val cropped = origami.crop()
        // At scale 0.5 each screen pixel is two image pixels, and the rect's left is 0, so the
        // crop is twice the rect's width.
        assertEquals((rect.width * 2).toInt(), cropped.width)
        assertEquals((rect.height * 2).toInt(), cropped.height)
        assertEquals(Color.Red, cropped.toPixelMap()[cropped.width - 1, cropped.height - 1])
    }

    @Test
    fun cropCutsOffTheRectPastTheImage() {
        // The first form draws 100 x 100 at twice its size from the canvas origin; the rect's last
        // 100 px lie past the image.
        val image = quartersImage(width = 100, height = 100)
        val origami = Origami(image)
        rule.setContent { Box(Modifier.size(300.dp, 200.dp)) { OrigamiImage(origami) } }
        rule.waitForIdle()

        val cropped = origami.crop()
        // The scale is min(300 / 100, 200 / 100) = 2, so the 300 x 200 rect maps to 150 x 100
        // image pixels, and 150 is clamped to the image's 100.
        assertEquals(100, cropped.width)
        assertEquals(100, cropped.height)
        assertEquals(quarterColors[3], cropped.toPixelMap()[99, 99])
    }
}
