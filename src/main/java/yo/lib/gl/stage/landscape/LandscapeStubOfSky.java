/*
 * A color box that follows the stage model. While on stage it listens for model changes and
 * recolors itself: the air color when the sky is overcast, otherwise the sky gradient color for
 * ratio 255.
 */
package yo.lib.gl.stage.landscape;

import kit.base.display.ColorBox;

import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * Stub filled with the air color or the sky gradient color, following the stage model.
 */
public class LandscapeStubOfSky extends ColorBox {
    private final LandscapeView myLandscapeView;
    private EventListener onStageModelChange = event -> updateColor();

    public LandscapeStubOfSky(LandscapeView landscapeView) {
        myLandscapeView = landscapeView;
    }

    private void updateColor() {
        YoStageModel m = myLandscapeView.getStageModel();
        // The weather is read on every call, so a switch between overcast and clear changes which
        // source gives the color.
        setColor(m.getWeather().sky.isOvercast() ? m.air.airColor : myLandscapeView.getSkyModel().findGradientColorForRatio(255));
    }

    @Override
    protected void doStageAdded() {
        myLandscapeView.getStageModel().onChange.add(onStageModelChange);
        // Colors the box at once on stage entry rather than waiting for the first model change.
        updateColor();
    }

    @Override
    protected void doStageRemoved() {
        YoStageModel m = myLandscapeView.getStageModel();
        m.onChange.remove(onStageModelChange);
    }

    /**
     * A disposed stub leaves its container.
     */
    @Override
    protected void doDispose() {
        if (parent != null) parent.removeChild(this);
        super.doDispose();
    }
}
