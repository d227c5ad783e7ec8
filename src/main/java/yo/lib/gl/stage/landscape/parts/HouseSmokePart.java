/*
 * Adds a puff box to the part's display container every PUFF_INTERVAL_MS of ticker time, moves
 * each puff according to its age, and removes it after PUFF_LIFE_MS. myPuffs and myAges are
 * parallel lists that always share an index. The part ticks while it is attached and its landscape
 * is playing. Detaching unsubscribes the listener and drops every puff.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import kit.base.display.ColorBox;

import rs.lib.mp.display.Container;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Smoke from a house chimney at a location (in vector units): puffs rise, grow and fade while the
 * landscape plays.
 */
public class HouseSmokePart extends LandscapePart {
    public static final float PUFF_INTERVAL_MS = 400;
    public static final float PUFF_LIFE_MS = 3000;
    private final float myAlpha;
    private final ArrayList<ColorBox> myPuffs = new ArrayList<>();
    private final ArrayList<Float> myAges = new ArrayList<>();
    /**
     * Starting at the full interval makes the first tick emit a puff at once.
     */
    private float mySinceLastPuff = PUFF_INTERVAL_MS;
    private boolean myIsTicking;
    private final EventListener<Event> onTick = e -> tick(getStageModel().ticker.getDelta());

    public HouseSmokePart(float alpha) {
        super("houseSmoke");
        myAlpha = alpha;
    }

    public void setLocation(float x, float y) {
        vectorX = x;
        vectorY = y;
    }

    @Override
    protected void doAttach() {
        updateTicking();
    }

    @Override
    protected void doPlay(boolean play) {
        updateTicking();
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onTick);
        myIsTicking = false;
        // The part's display object must be a Container; detaching removes the puffs from it but
        // does not dispose them.
        Container container = (Container) dob;
        for (ColorBox puff : myPuffs) container.removeChild(puff);
        myPuffs.clear();
        myAges.clear();
    }

    private void updateTicking() {
        boolean ticking = isAttached && getLandscape().isPlay();
        if (ticking == myIsTicking) return;
        myIsTicking = ticking;
        if (ticking) getStageModel().ticker.onTick.add(onTick);
        else getStageModel().ticker.onTick.remove(onTick);
    }

    private void tick(float delta) {
        Container container = (Container) dob;
        if (container == null) return;
        float scale = getVectorScale();
        mySinceLastPuff += delta;
        // The counter is reset to 0 instead of subtracting the interval, so time past the interval
        // is dropped and at most one puff appears per tick.
        if (mySinceLastPuff >= PUFF_INTERVAL_MS) {
            mySinceLastPuff = 0;
            ColorBox puff = new ColorBox();
            puff.setColor(0xD0D0D0);
            puff.setSize(4 * scale, 4 * scale);
            container.addChild(puff);
            myPuffs.add(puff);
            myAges.add(0f);
        }
        // Walking backwards lets remove(i) run without shifting the entries that are still to be
        // visited.
        for (int i = myPuffs.size() - 1; i >= 0; i--) {
            float age = myAges.get(i) + delta;
            ColorBox puff = myPuffs.get(i);
            if (age >= PUFF_LIFE_MS) {
                container.removeChild(puff);
                puff.dispose();
                myPuffs.remove(i);
                // On ArrayList<Float>, remove takes the int as an index, so it removes by position
                // and not by value.
                myAges.remove(i);
                continue;
            }
            myAges.set(i, age);
            // At 1500 ms, k = 0.5: the puff is at y -15 * scale and x 3 * scale, drawn at twice
            // its size, with half of myAlpha.
            float k = age / PUFF_LIFE_MS;
            // Rises 30 units and grows three times over its life, fading out.
            puff.setY(-30 * scale * k);
            puff.setX(6 * scale * k);
            puff.setScaleX(1 + 2 * k);
            puff.setScaleY(1 + 2 * k);
            puff.setAlpha(myAlpha * (1 - k));
        }
    }
}
