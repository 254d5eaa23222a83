package tech.norderia.origami.style

import androidx.compose.ui.graphics.Path
import tech.norderia.origami.util.OrigamiCropRect

// The part of the crop rect that is left clear; everything outside it is dimmed.
fun interface OrigamiHighlightedShape {
    /**
     * Used as a Difference clip, so everything outside the returned path is dimmed.
     */
    fun getPath(rect: OrigamiCropRect): Path

    companion object {
        val Rectangle = OrigamiHighlightedShape { rect -> Path().apply { addRect(rect) } }
        /**
         * The oval is inscribed in the rect, so the rect's corners are dimmed too.
         */
        val Oval = OrigamiHighlightedShape { rect -> Path().apply { addOval(rect) } }
    }
}
