package yo.lib.gl.stage.landscape.photo

import engine.core.gl.Sprite
import engine.core.gl.TextureRegion
import engine.core.texture.Texture
import k.a.a0.Renderer
import yo.lib.gl.stage.landscape.DepthInfo
import yo.lib.gl.stage.model.YoStageModel

/**
 * The photo of a photo landscape, sized as its texture. The depth and parallax maps and the
 * parallax parameters are kept for the renderer's parallax shading; with no shading (the GL
 * stand-in) the parallax offset moves the whole photo.
 */
class PhotoSprite(
    val renderer: Renderer?,
    val stageModel: YoStageModel,
    val depthInfo: DepthInfo?,
    val texture: Texture?,
    val depthTexture: Texture?,
    val parallaxTexture: Texture?
) : Sprite(TextureRegion(texture ?: throw IllegalArgumentException("photo texture is null"))) {
    var parallaxQuality = -1
        private set
    var parallaxFocus = 0f
        private set
    var parallaxOffsetX = 0f
        private set
    var parallaxOffsetY = 0f
        private set
    var parallaxRadiusX = 0f
        private set
    var parallaxRadiusY = 0f
        private set

    fun setParallaxQuality(value: Int) {
        parallaxQuality = value
    }

    fun setParallaxFocus(value: Float) {
        parallaxFocus = value
    }

    fun setParallaxOffset(x: Float, y: Float) {
        parallaxOffsetX = x
        parallaxOffsetY = y
        if (parallaxTexture == null) {
            setX(x)
            setY(y)
        }
    }

    fun setParallaxRadius(x: Float, y: Float) {
        parallaxRadiusX = x
        parallaxRadiusY = y
    }
}
