package yo.lib.gl.stage;

import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

/**
 * Sent by YoStage.setLandscape when the stage's landscape is replaced.
 */
public class LandscapeChangeEvent extends Event {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscapeChange");
    }
}
