package tech.norderia.origami.style

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A data class, so remember keys built from it stay equal across recompositions.
data class OrigamiCropArea(
    // The crop rect's width / height; null leaves the rect free.
    val aspectRatio: Float? = null,
    val highlightedShape: OrigamiHighlightedShape = OrigamiHighlightedShape.Rectangle,
    val guidelinesWidth: Dp = 1.dp,
    val guidelinesCount: Int = 2,
    val edges: OrigamiEdges? = null,
)
