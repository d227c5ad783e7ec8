package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bitmap.PixelBuffer
import engine.core.texture.Texture
import engine.core.texture.TextureLoadTask
import yo.host.Host
import yo.lib.gl.stage.landscape.LandscapeViewInfo

/**
 * Loads the landscape's photo.jpg and gives it the alpha of mask.png (transparent where the sky
 * shows). Optionally the first pixel row is made transparent, and the mask is kept as an 8-bit
 * alpha bitmap (maskBitmap8).
 */
class PhotoTextureLoadTask(texture: Texture, val info: LandscapeViewInfo, private val cleanAlphaForFirstPixelRow: Boolean) :
    TextureLoadTask(texture) {
    @JvmField
    var createMaskBitmap8 = false
    /**
     * Stays null unless createMaskBitmap8 was set and a mask was found.
     */
    var maskBitmap8: Bitmap? = null
        private set
    private val landscapeInfo = info.landscapeInfo
    private val isAssets = landscapeInfo.id.startsWith("assets://")

    init {
        path = PhotoLandscape.resolveFile(landscapeInfo, "photo.jpg")
        isAssetsPath = isAssets
        name = "PhotoTextureLoadTask, ${landscapeInfo.id}"
    }

    private fun loadMask(): Bitmap? {
        val maskPath = PhotoLandscape.resolveFile(landscapeInfo, "mask.png")
        // A missing or unreadable mask gives null, and the photo then keeps its own alpha.
        return if (isAssets) runCatching { Host.geti().context.assets.open(maskPath).use { BitmapFactory.decodeStream(it) } }.getOrNull()
        else BitmapFactory.decodeFile(maskPath)
    }

    override fun onPixelBuffer(buffer: PixelBuffer) {
        val w = buffer.width
        val h = buffer.height
        val pixels = buffer.pixels
        val mask = loadMask()
        if (mask != null) {
            // Scaling lines the mask up pixel for pixel with the photo.
            val scaled = if (mask.width != w || mask.height != h) Bitmap.createScaledBitmap(mask, w, h, true) else mask
            val maskPixels = IntArray(w * h)
            scaled.getPixels(maskPixels, 0, w, 0, 0, w, h)
            // The identity check keeps one bitmap from being recycled twice when no scaling took
            // place.
            if (scaled !== mask) scaled.recycle()
            mask.recycle()
            for (i in pixels.indices) {
                // The mask's alpha, or its brightness when it is opaque (a black and white mask).
                val m = maskPixels[i]
                // Example: 0x40FFFFFF gives 0x40, and the opaque 0xFF808080 gives its red byte,
                // 0x80.
                val a = if ((m ushr 24) != 0xFF) m ushr 24 else (m shr 16) and 0xFF
                pixels[i] = (a shl 24) or (pixels[i] and 0xFFFFFF)
            }
        }
        if (cleanAlphaForFirstPixelRow) {
            // Pixels are row-major, so the first w entries form the top row.
            for (i in 0 until minOf(w, pixels.size)) pixels[i] = pixels[i] and 0xFFFFFF
        }
        if (createMaskBitmap8 && mask != null) {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            maskBitmap8 = bitmap
        }
        super.onPixelBuffer(buffer)
    }

    class Builder(texture: Texture, val info: LandscapeViewInfo) : TextureLoadTask.Builder(texture) {
        @JvmField
        var cleanAlphaForFirstPixelRow = false

        override fun create(): TextureLoadTask = PhotoTextureLoadTask(texture, info, cleanAlphaForFirstPixelRow)
    }
}
