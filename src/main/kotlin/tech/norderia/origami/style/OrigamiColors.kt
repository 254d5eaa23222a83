package tech.norderia.origami.style

import androidx.compose.ui.graphics.Color

data class OrigamiColors(
    // Fills everything outside the crop shape; translucent so the image shows through dimmed.
    val backgroundColor: Color,
    val guidelinesColor: Color,
) {
    companion object {
        /**
         * Black at 60% opacity dims the image outside the crop shape. Lines and edges draw in
         * white.
         */
        fun defaults(): OrigamiColors =
            OrigamiColors(
                backgroundColor = Color.Black.copy(alpha = 0.6f),
                guidelinesColor = Color.White,
            )
    }
}
