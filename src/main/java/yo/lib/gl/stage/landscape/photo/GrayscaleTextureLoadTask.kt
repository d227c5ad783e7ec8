/*
 * Finds the file through PhotoLandscape.resolveFile and rewrites each pixel of the decoded buffer
 * as an opaque gray, whose level mixes red, green and blue, before the base task takes the buffer.
 */
package yo.lib.gl.stage.landscape.photo

import engine.core.texture.Texture
import engine.core.texture.TextureLoadTask
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Loads a one-channel map of a landscape (depth, parallax, water mask) into a luminance texture:
 * each pixel keeps its brightness.
 */
class GrayscaleTextureLoadTask(texture: Texture, landscapeInfo: LandscapeInfo, fileName: String) : TextureLoadTask(texture) {
    init {
        path = PhotoLandscape.resolveFile(landscapeInfo, fileName)
        isAssetsPath = landscapeInfo.id.startsWith("assets://")
        name = "GrayscaleTextureLoadTask, $fileName"
    }

    override fun onPixelBuffer(buffer: app.bitmap.PixelBuffer) {
        val pixels = buffer.pixels
        for (i in pixels.indices) {
            val c = pixels[i]
            // The weights 30, 59 and 11 add up to 100, so white stays 255. Pure red 0xFF0000 gives
            // 255 * 30 / 100 = 76.
            val l = (((c shr 16) and 0xFF) * 30 + ((c shr 8) and 0xFF) * 59 + (c and 0xFF) * 11) / 100
            // Alpha is forced to 0xFF and the level is copied into all three colour channels.
            pixels[i] = (0xFF shl 24) or (l shl 16) or (l shl 8) or l
        }
        super.onPixelBuffer(buffer)
    }

    class Builder(texture: Texture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : TextureLoadTask.Builder(texture) {
        override fun create(): TextureLoadTask = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
    }
}
