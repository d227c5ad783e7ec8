/*
 * Tracks particle display objects and enforces a count limit. When more than maxParticleCount are
 * live, the oldest moves to a dissolving list that a ticker listener fades out and removes. The
 * containers seen are lit by their pseudoZ depth. The tick listener is registered only while
 * particles are dissolving, and myTicking ensures it is added or removed once.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.Logger;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Manages particles: fades out the oldest ones beyond maxParticleCount
 * and applies the landscape light to their containers.
 */
public class ParticleManager {
    public final static String PARTICLE_CONTAINER_NAME = "particleContainer";
    /**
     * Relights the known containers only for deltas flagged all or light.
     */
    private final EventListener onStageModelChange = event -> {
        YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
        if (delta.all || delta.light) {
            updateLight();
        }
    };
    private EventListener tick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            float dt = myLandscapeView.getStageModel().ticker.delta;
            int count = myDissolvingParticles.size();
            for (int i = 0; i < count; i++) {
                DisplayObject p = myDissolvingParticles.get(i);
                float alpha = p.getAlpha();
                // Alpha falls linearly with the ticker delta. At alphaSpeed 0.001 and dt 16, a
                // particle at alpha 1 loses 0.016 per tick and is gone after about 63 ticks.
                alpha = alpha - alphaSpeed * dt;
                // After a removal, both i and count step back so that the element shifted into
                // slot i is not skipped.
                if (alpha <= 0) {
                    myDissolvingParticles.remove(i);
                    Container container = p.parent;
                    if (container != null) {
                        container.removeChild(p);
                        // A particle container left empty is detached from its parent and dropped
                        // from the list. Its name is compared by reference with the constant.
                        if (container.getChildren().size() == 0 && container.name == PARTICLE_CONTAINER_NAME) {
                            int containerIndex = myContainers.indexOf(container);
                            if (containerIndex == -1) {
                                Logger.info("container not found");
                            }
                            container.parent.removeChild(container);
                            myContainers.remove(containerIndex);
                        }
                    }
                    alpha = 0;
                    count--;
                    i--;
                }
                p.setAlpha(alpha);
            }
            // The listener unregisters itself once nothing is dissolving, so a later add has to
            // register it again.
            if (myDissolvingParticles.size() == 0) {
                myLandscapeView.getStageModel().ticker.onTick.remove(tick);
                myTicking = false;
            }
        }
    };
    /**
     * Alpha lost per unit of ticker delta.
     */
    public float alphaSpeed = 0.001f;
    public int maxParticleCount = 50;
    private float[] colorTransform = ColorTransformUtil.create();
    private boolean myTicking = false;
    /**
     * The distinct containers of added particles. Each is lit when first seen and again on light
     * changes.
     */
    private ArrayList<Container> myContainers = new ArrayList();
    private ArrayList<DisplayObject> myParticles = new ArrayList();
    private ArrayList<DisplayObject> myDissolvingParticles = new ArrayList();
    private LandscapeView myLandscapeView;

    public ParticleManager(LandscapeView landscapeView) {
        myLandscapeView = landscapeView;
        myLandscapeView.getStageModel().onChange.add(onStageModelChange);
    }

    private void updateContainerLight(DisplayObject container) {
        // Distance in meters is pseudoZ divided by the view's pixels per meter; for example,
        // pseudoZ 200 at 100 pixels per meter gives 2.
        float distance = container.pseudoZ / myLandscapeView.getPixelsPerMeter();
        myLandscapeView.getStageModel().findColorTransform(colorTransform, distance);
        container.setColorTransform(colorTransform);
    }

    private void updateLight() {
        int size = myContainers.size();
        for (int i = 0; i < size; i++) {
            Container container = myContainers.get(i);
            updateContainerLight(container);
        }
    }

    /**
     * The particle must already have a parent, because its container is lit here. At the default
     * limit of 50, adding the 51st particle moves the first one to dissolving.
     */
    public void add(DisplayObject p) {
        myParticles.add(p);
        Container container = p.parent;
        int containerIndex = myContainers.indexOf(container);
        if (containerIndex == -1) {
            myContainers.add(container);
            updateContainerLight(container);
        }
        if (myParticles.size() > maxParticleCount) {
            p = myParticles.remove(0);
            myDissolvingParticles.add(p);
            if (!myTicking) {
                myLandscapeView.getStageModel().ticker.onTick.add(tick);
                myTicking = true;
            }
        }
    }

    /**
     * Cleans all DisplayObjects this instance manages from their parents.
     * This does not dispose of these objects completely.
     */
    public void clean() {
        int size = myParticles.size();
        for (int i = 0; i < size; i++) {
            DisplayObject p = myParticles.get(i);
            Container container = p.parent;
            if (container != null) {
                container.removeChild(p);
                Logger.info("particle, removed, p=" + p.name);
            } else {
                Logger.info("particle, no parent, p=" + p.name);
            }
        }
        myParticles.clear();
        // Dissolving particles are detached too. The container list and any tick listener are left
        // as they are, so the next tick finds an empty list and unregisters.
        size = myDissolvingParticles.size();
        for (int i = 0; i < size; i++) {
            DisplayObject p = myDissolvingParticles.get(i);
            Container container = p.parent;
            if (container != null) {
                container.removeChild(p);
            }
        }
        myDissolvingParticles.clear();
    }

    /**
     * Disposes of all internal resources
     */
    public void dispose() {
        myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
        if (myTicking) {
            myLandscapeView.getStageModel().ticker.onTick.remove(tick);
            myTicking = false;
        }
        // The view is cleared before clean, which does not use it. Afterwards the lists are null,
        // so no other method may be called.
        myLandscapeView = null;
        clean();
        myParticles = null;
        myDissolvingParticles = null;
        myContainers = null;
    }
}
