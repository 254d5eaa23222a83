package tech.norderia.origami.util

import androidx.compose.ui.geometry.Rect

// Compose's Rect, so the shapes and edges serve both forms of OrigamiImage.
typealias OrigamiCropRect = Rect
