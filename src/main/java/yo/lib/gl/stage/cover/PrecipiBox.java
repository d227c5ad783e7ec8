/*
 * Shows a fixed set of coloured boxes as rain or snow over this stage part, rebuilds them whenever
 * the model's precipitation mode changes, and moves them down on each ticker frame. The
 * visibility, play and stage-change hooks all go through update() and updateTicking().
 * updateTicking() subscribes the tick listener to the model's ticker only while drops exist, the
 * content is visible, it is playing and the box is not disposed. myIsTicking records whether the
 * listener is registered, so it is added or removed once per change of that state.
 */
package yo.lib.gl.stage.cover;

import java.util.ArrayList;
import java.util.Random;

import kit.base.display.ColorBox;

import rs.lib.mp.event.ChangeEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;

/**
 * Rain or snow over the landscape, following the stage model's weather. Drops fall while playing.
 */
public class PrecipiBox extends StagePartBox {
    public static final int DROP_COUNT = 60;
    private final ArrayList<ColorBox> myDrops = new ArrayList<>();
    private final Random myRandom = new Random();
    /**
     * The precipitation mode seen by the last update(); null means there is no precipitation and
     * no drops.
     */
    private String myMode;
    private boolean myIsTicking;
    /**
     * The listener is held in one field so that the same instance can be both added to and removed
     * from the ticker.
     */
    private final EventListener<Event> onTick = e -> tick(getModel().ticker.getDelta());

    public PrecipiBox(YoStage stage) {
        super(stage);
        name = "PrecipiBox";
    }

    @Override
    protected void doContentVisible(boolean value) {
        // Drops are rebuilt only when the content becomes visible; hiding it keeps the existing
        // drops but stops the ticking.
        if (value) update();
        updateTicking();
    }

    @Override
    protected void doContentPlay(boolean value) {
        updateTicking();
    }

    @Override
    protected void doStageChange(ChangeEvent event) {
        update();
    }

    @Override
    protected void doLayout() {
        // A new layout scatters the existing drops over the new size instead of rebuilding them.
        for (ColorBox drop : myDrops) placeRandomly(drop);
    }

    private void update() {
        String mode = getModel().getWeather().precipitation;
        // A switch between two modes, such as "rain" to "snow", clears the old drops so the loop
        // below rebuilds them with the new look; a switch to null is handled further down.
        if (mode != null && !mode.equals(myMode)) removeDrops();
        myMode = mode;
        // The isEmpty check keeps repeated updates in the same mode from adding another DROP_COUNT
        // drops.
        if (mode != null && myDrops.isEmpty()) {
            // Any mode other than "snow" gets the rain look: a thin, tall streak rather than a
            // square flake.
            boolean snow = "snow".equals(mode);
            for (int i = 0; i < DROP_COUNT; i++) {
                ColorBox drop = new ColorBox();
                drop.setColor(snow ? 0xFFFFFF : 0xA0B4C8);
                drop.setSize(snow ? 4 : 1, snow ? 4 : 12);
                placeRandomly(drop);
                addChild(drop);
                myDrops.add(drop);
            }
        }
        if (mode == null) removeDrops();
        updateTicking();
    }

    private void placeRandomly(ColorBox drop) {
        // A NaN size, which means there has been no layout yet, counts as 0, so every drop starts
        // at 0, 0 until doLayout scatters them.
        float w = Float.isNaN(getWidth()) ? 0 : getWidth();
        float h = Float.isNaN(getHeight()) ? 0 : getHeight();
        drop.setX(myRandom.nextFloat() * w);
        drop.setY(myRandom.nextFloat() * h);
    }

    /**
     * Rain falls 1 px per ms, snow 0.1 px per ms; a drop below the bottom comes back at the top.
     */
    private void tick(float delta) {
        float speed = "snow".equals(myMode) ? 0.1f : 1f;
        float h = Float.isNaN(getHeight()) ? 0 : getHeight();
        for (ColorBox drop : myDrops) {
            float y = drop.getY() + speed * delta;
            // With h = 500, a rain drop at y 495 and delta 16, the new y is 511, and the drop is
            // placed at 11.
            drop.setY(y > h ? y - h : y);
        }
    }

    private void updateTicking() {
        // All four conditions must hold; losing any one of them unsubscribes the listener on the
        // next call.
        boolean ticking = !myDrops.isEmpty() && isContentVisible() && isPlay() && !isDisposed();
        if (ticking == myIsTicking) return;
        myIsTicking = ticking;
        if (ticking) getModel().ticker.onTick.add(onTick);
        else getModel().ticker.onTick.remove(onTick);
    }

    private void removeDrops() {
        for (ColorBox drop : myDrops) {
            removeChild(drop);
            drop.dispose();
        }
        myDrops.clear();
    }

    @Override
    protected void doDispose() {
        // The listener is removed whether or not it was added, and the flag is reset so that a
        // later updateTicking cannot see a stale state.
        getModel().ticker.onTick.remove(onTick);
        myIsTicking = false;
        myDrops.clear();
        if (parent != null) parent.removeChild(this);
        super.doDispose();
    }
}
