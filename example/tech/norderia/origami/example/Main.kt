/*
 * Loads the image named by the first argument and builds two Origami states on the same bitmap.
 * One has the default free rectangle; the other is square, with an oval highlight and corner
 * marks. Both are shown side by side above a Crop button, and each click asks every state for the
 * pixels under its rect at that moment.
 */
package tech.norderia.origami.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.jetbrains.skia.Image
import tech.norderia.origami.Origami
import tech.norderia.origami.OrigamiImage
import tech.norderia.origami.style.OrigamiCropArea
import tech.norderia.origami.style.OrigamiEdges
import tech.norderia.origami.style.OrigamiHighlightedShape
import java.io.File
import javax.imageio.ImageIO

// Shows an image in both forms of OrigamiImage; Crop writes each form's crop to a PNG file.
fun main(args: Array<String>) {
    val path = args.firstOrNull()
    // Without a path there is nothing to show, so it prints how to run it and returns before any
    // window opens.
    if (path == null) {
        println("Usage: mvn -B -ntp test-compile exec:java -Dexec.args=path/to/image.png")
        return
    }
    // A missing file makes readBytes throw here.
    val imageBitmap = Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap()
    // With no aspect ratio, its rect starts as the whole area.
    val first = Origami(imageBitmap)
    // Square, oval and with corner edges, so every part of the overlay shows.
    val second =
        Origami(
            imageBitmap = imageBitmap,
            cropArea =
                OrigamiCropArea(
                    aspectRatio = 1f,
                    highlightedShape = OrigamiHighlightedShape.Oval,
                    edges = OrigamiEdges(),
                ),
        )
    application {
        Window(onCloseRequest = ::exitApplication, title = "Origami") {
            Column {
                // The weight leaves the button its natural height and gives the rest of the window
                // to the images.
                Row(modifier = Modifier.weight(1f)) {
                    OrigamiImage(first, modifier = Modifier.weight(1f))
                    OrigamiImage(modifier = Modifier.weight(1f).fillMaxHeight(), origami = second)
                }
                BasicText(
                    text = "Crop",
                    modifier = Modifier.clickable { writeCrops(first, second) }.background(Color.LightGray).padding(16.dp),
                )
            }
        }
    }
}

private fun writeCrops(vararg origamis: Origami) {
    origamis.forEachIndexed { index, origami ->
        val cropped = origami.crop()
        // Files are numbered from 1 in argument order and written relative to the working
        // directory.
        val file = File("origami-${index + 1}.png")
        ImageIO.write(cropped.toAwtImage(), "png", file)
        // The width and height are in image pixels, because crop divides by the fit scale.
        println("${file.absolutePath}: ${cropped.width} x ${cropped.height}")
    }
}
