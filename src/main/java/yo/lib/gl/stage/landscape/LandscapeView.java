/*
 * Sizes itself to the landscape's viewport, keeps a sky stub at the back of its content container,
 * and maps the land onto the viewport through a LandscapeTransform written to its display object's
 * scale and position. updateTransform builds the cover-fit defaultTransform. assignTransform keeps
 * the scale between 1 and MAX_ZOOM times that default, and applyTransform keeps the pan within the
 * scaled land. Zoom, pan, per-orientation stored transforms and the ticker-driven animateTransform
 * all go through these methods. The parallax rotation is stored here and pushed down the attached
 * part tree, where parts such as LandPart read it back.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.event.CallbackList;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.SkyModel;

/**
 * A view of the landscape: holds the land, fits it into the viewport through a transform (scale
 * and pan, zoomed and panned by touch) and the parallax shift of its parts.
 */
public class LandscapeView extends LandscapePart {
    /**
     * The largest scale, as a multiple of the default transform's scale.
     */
    public static final float MAX_ZOOM = 4f;
    public LandPart land;
    public LandscapeViewInfo info;
    /**
     * The transform that fits the land into the viewport; null until the land has a size.
     */
    public LandscapeTransform defaultTransform;
    public final CallbackList<Event> onResize = new CallbackList<>();
    private LandscapeTransform myTransform;
    private LandscapeTransform myTargetTransform;
    private float myAnimationSpeed;
    private float myWidth;
    private float myHeight;
    private float myVectorScale = 1f;
    /**
     * Combined with the vector scale in getPixelsPerMeter; for example, a vector scale of 2 gives
     * 40 pixels per meter.
     */
    private float myPixelsPerMeter = 20f;
    private boolean myIsReadyToTransform;
    private boolean myWantSky = true;
    private LandscapeStubOfSky mySky;
    /**
     * A single Point that setParallaxRotation changes in place, so anyone holding it from
     * getLandParallaxVector sees the new values.
     */
    private Point myLandParallaxVector = new Point(0, 0);
    private final Point myLandParallaxRadiusVector = new Point(0, 0);
    private final EventListener<Event> onAnimationTick = e -> animationStep();

    public LandscapeView() {
        super("view");
    }

    @Override
    public LandscapeView getView() {
        return this;
    }

    public SkyModel getSkyModel() {
        return getStageModel().sky;
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    @Override
    public float getVectorScale() {
        return myVectorScale;
    }

    public void setVectorScale(float value) {
        myVectorScale = value;
    }

    public float getPixelsPerMeter() {
        return myPixelsPerMeter * myVectorScale;
    }

    public void setWantSky(boolean value) {
        if (myWantSky == value) return;
        myWantSky = value;
        updateSky();
    }

    public boolean isReadyToTransform() {
        return myIsReadyToTransform;
    }

    /**
     * Until this is set to true, updateTransform returns at once, so the land is neither fitted
     * nor transformed.
     */
    public void setReadyToTransform(boolean value) {
        myIsReadyToTransform = value;
        updateTransform();
    }

    public boolean isOwnParallaxAnimation() {
        return false;
    }

    @Override
    protected void doAttach() {
        updateSky();
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onAnimationTick);
        if (mySky != null) {
            mySky.dispose();
            mySky = null;
        }
    }

    @Override
    protected void doLayout() {
        Landscape landscape = getLandscape();
        float w = landscape.getViewportWidth();
        float h = landscape.getViewportHeight();
        // A zero or negative viewport is ignored, and the last size is kept.
        if (w <= 0 || h <= 0) return;
        if (w != myWidth || h != myHeight) {
            myWidth = w;
            myHeight = h;
            // onResize fires only when the size actually changes.
            onResize.dispatch(null);
        }
        updateSky();
        updateTransform();
    }

    private void updateSky() {
        // Nothing is built before the view is attached and has a display object; doAttach and
        // doLayout call this again later.
        if (!isAttached || dob == null) return;
        if (!myWantSky) {
            if (mySky != null) {
                mySky.dispose();
                mySky = null;
            }
            return;
        }
        if (mySky == null) {
            mySky = new LandscapeStubOfSky(this);
            // Index 0 puts the sky behind all other content.
            getContentContainer().addChildAt(mySky, 0);
        }
        boolean haveLand = land != null && land.getWidth() > 0;
        // The sky takes the land's size once the land has a width, and the viewport's size before
        // that.
        mySky.setSize(haveLand ? land.getWidth() : myWidth, haveLand ? land.getHeight() : myHeight);
    }

    /**
     * Computes the default transform, which makes the land cover the viewport, and applies the
     * transform kept for the current orientation, if any.
     */
    private void updateTransform() {
        if (!myIsReadyToTransform || land == null || land.getWidth() <= 0 || myWidth <= 0) return;
        // The larger ratio makes the land cover the viewport. For a viewport of 1080 x 1920 and
        // land of 2000 x 1000, scale = max(0.54, 1.92) = 1.92, pan x = (1080 - 3840) / 2 = -1380
        // and pan y = 0.
        float scale = Math.max(myWidth / land.getWidth(), myHeight / land.getHeight());
        LandscapeTransform t = new LandscapeTransform();
        t.scale = scale;
        t.getPan().x = (myWidth - land.getWidth() * scale) / 2;
        t.getPan().y = (myHeight - land.getHeight() * scale) / 2;
        defaultTransform = t;
        LandscapeInfo landscapeInfo = getLandscape().info;
        LandscapeTransform stored = landscapeInfo == null ? null
                : landscapeInfo.getOrientationInfo(myWidth < myHeight ? 1 : 2).getTransform();
        // A stored transform wins, then the current one, then the default; the current one is
        // passed through assignTransform again so it is clamped against the new default.
        assignTransform(stored != null ? stored : myTransform != null ? myTransform : t);
    }

    public LandscapeTransform getTransform() {
        return myTransform;
    }

    public void assignTransform(LandscapeTransform t) {
        // A copy is made so that clamping never changes the caller's object.
        LandscapeTransform transform = new LandscapeTransform(t);
        if (defaultTransform != null) {
            float s = defaultTransform.scale;
            // With a default scale of 1.92, the allowed scale runs from 1.92 to 7.68.
            transform.scale = Math.max(s, Math.min(s * MAX_ZOOM, transform.scale));
        }
        myTransform = transform;
        applyTransform();
    }

    /**
     * Moves the transform toward t, its scale by speed per millisecond of the ticker.
     */
    public void animateTransform(LandscapeTransform t, float speed) {
        myTargetTransform = new LandscapeTransform(t);
        myAnimationSpeed = speed;
        getStageModel().ticker.onTick.add(onAnimationTick);
    }

    private void animationStep() {
        LandscapeTransform target = myTargetTransform;
        if (target == null || myTransform == null) return;
        // The step is in scale units: the speed times the milliseconds of this ticker frame.
        float step = myAnimationSpeed * getStageModel().ticker.getDelta();
        float ds = Math.abs(target.scale - myTransform.scale);
        // The last step snaps to the target through assignTransform, so the zoom limits apply and
        // the listener is removed.
        if (ds <= step) {
            myTargetTransform = null;
            getStageModel().ticker.onTick.remove(onAnimationTick);
            assignTransform(target);
            return;
        }
        // r is the share of the remaining scale gap covered in this step, and the pan moves by the
        // same share so both arrive together. Going from scale 2 to 3 with a step of 0.25 gives r
        // = 0.25 and a new scale of 2.25. If the scales are already equal, ds is 0 and the target
        // is taken at once.
        float r = step / ds;
        LandscapeTransform t = new LandscapeTransform(myTransform);
        t.scale += (target.scale - t.scale) * r;
        t.getPan().x += (target.getPan().x - t.getPan().x) * r;
        t.getPan().y += (target.getPan().y - t.getPan().y) * r;
        myTransform = t;
        // Steps in between skip the zoom clamp of assignTransform, but applyTransform still clamps
        // the pan.
        applyTransform();
    }

    private void applyTransform() {
        LandscapeTransform t = myTransform;
        if (t == null || land == null) return;
        float s = t.scale;
        // The land always covers the viewport: pan stays within the scaled land's bounds.
        t.getPan().x = clampPan(t.getPan().x, myWidth, land.getWidth() * s);
        t.getPan().y = clampPan(t.getPan().y, myHeight, land.getHeight() * s);
        // The clamped pan is written back into myTransform even when there is no display object to
        // move.
        DisplayObject ob = dob;
        if (ob == null) return;
        ob.setScaleX(s);
        ob.setScaleY(s);
        ob.setX(t.getPan().x);
        ob.setY(t.getPan().y);
    }

    private static float clampPan(float pan, float viewportSize, float size) {
        // Land smaller than the viewport is centred. Otherwise the pan stays between viewportSize
        // - size and 0; for a viewport of 1080 and land 3840 wide, that is -2760 to 0.
        if (size <= viewportSize) return (viewportSize - size) / 2;
        return Math.max(viewportSize - size, Math.min(0, pan));
    }

    /**
     * Zoom relative to the default transform.
     */
    public float getZoom() {
        if (myTransform == null || defaultTransform == null) return 1f;
        return myTransform.scale / defaultTransform.scale;
    }

    /**
     * Zooms to scale (relative to the default transform), keeping the point cx, cy of the viewport
     * in place.
     */
    public void setZoom(float scale, float cx, float cy) {
        if (myTransform == null || defaultTransform == null) return;
        // The relative scale is kept between 1, the default fit, and MAX_ZOOM.
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float oldScale = myTransform.scale;
        LandscapeTransform t = new LandscapeTransform(myTransform);
        t.scale = defaultTransform.scale * scale;
        float k = t.scale / oldScale;
        // The land point under cx stays under cx. For pan -100, old scale 2, new scale 4 and cx
        // 500: k = 2, so pan = 500 - 600 * 2 = -700.
        t.getPan().x = cx - (cx - t.getPan().x) * k;
        t.getPan().y = cy - (cy - t.getPan().y) * k;
        assignTransform(t);
    }

    public void shiftPan(float x, float y) {
        if (myTransform == null) return;
        LandscapeTransform t = new LandscapeTransform(myTransform);
        t.getPan().x += x;
        t.getPan().y += y;
        // The shift goes through assignTransform, so applyTransform clamps it to the land's
        // bounds.
        assignTransform(t);
    }

    /**
     * The device rotation shifts near objects more than far ones.
     */
    public void setParallaxRotation(float x, float y) {
        myLandParallaxVector.x = x;
        myLandParallaxVector.y = y;
        // The shared vector is changed first, then each attached part in the tree reads it in
        // reflectParallax.
        reflectParallaxDeep(this);
    }

    private static void reflectParallaxDeep(LandscapePart part) {
        // A detached part and its whole subtree are skipped.
        if (!part.isAttached) return;
        part.reflectParallax();
        for (int i = 0; i < part.children.size(); i++) {
            reflectParallaxDeep(part.children.get(i));
        }
    }

    /**
     * The view's own object is placed by the transform, not by parallax.
     */
    @Override
    protected void doReflectParallax() {
    }

    public Point getLandParallaxVector() {
        return myLandParallaxVector;
    }

    public Point getLandParallaxRadiusVector() {
        return myLandParallaxRadiusVector;
    }

    public void setLandParallaxRadiusVector(float x, float y) {
        myLandParallaxRadiusVector.x = x;
        myLandParallaxRadiusVector.y = y;
    }

    /**
     * 1 at no distance (or none given), halved every 100 meters.
     */
    public float findParallaxFactorAtDistance(float distance) {
        if (Float.isNaN(distance) || distance <= 0) return 1f;
        // For example, 200 m gives 0.5 squared, which is 0.25.
        return (float) Math.pow(0.5, distance / 100);
    }

    @Override
    protected void doDispose() {
        // doDetach also removes this listener; disposing removes it again in case the view is
        // disposed while an animation is running.
        getStageModel().ticker.onTick.remove(onAnimationTick);
    }
}
