package app.explore

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Draws the pictures the scan shows for what has no screen of its own: a title over lines of
 * text, written as a JPEG.
 */
object ImageRenderer {
    private const val WIDTH = 1000
    private const val LINE_HEIGHT = 22
    // Characters of a line that fit the width in the text font; longer lines wrap.
    private const val LINE_CHARS = 105

    /** Writes [title] over [lines] to [path] (its folder made when missing) and returns [path]. */
    fun writeTitledImage(path: Path, title: String, lines: List<String>): Path {
        val wrapped = lines.flatMap { line -> line.chunked(LINE_CHARS).ifEmpty { listOf("") } }
        val height = LINE_HEIGHT * (wrapped.size + 3)
        val image = BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            graphics.color = Color.WHITE
            graphics.fillRect(0, 0, WIDTH, height)
            graphics.color = Color.BLACK
            graphics.font = Font(Font.SANS_SERIF, Font.BOLD, 18)
            graphics.drawString(title, 20, LINE_HEIGHT + 10)
            graphics.font = Font(Font.MONOSPACED, Font.PLAIN, 15)
            wrapped.forEachIndexed { index, line -> graphics.drawString(line, 20, LINE_HEIGHT * (index + 2) + 10) }
        } finally {
            graphics.dispose()
        }
        path.parent?.let { Files.createDirectories(it) }
        ImageIO.write(image, "jpg", path.toFile())
        return path
    }
}
