package yo.lib.gl.stage.landscape

import yo.lib.gl.stage.YoStage

/**
 * The stub landscape: only the sky, shown while no other landscape is loaded or after a load fails.
 */
class SkyLandscape(stage: YoStage) : Landscape() {
    init {
        init(stage, LandscapeInfo(ID))
    }

    override fun doInit() {
        val view = LandscapeView()
        view.add(LandPart("land"))
        setView(view)
    }

    companion object {
        const val ID = "sky"
    }
}
