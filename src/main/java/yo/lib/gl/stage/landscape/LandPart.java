package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point;

/**
 * The land of a landscape view: the ground the other parts stand on, with its size and its sky
 * horizon level.
 */
public class LandPart extends LandscapePart {
    /**
     * How long the land's content may take to preload.
     */
    public static final long TIMEOUT_MS = 60 * 1000L;
    public int skyHorizonLevel;
    private float myWidth;
    private float myHeight;
    private final Point myShift = new Point(0, 0);

    public LandPart(String path) {
        super(path);
    }

    @Override
    protected void doInit() {
        getView().land = this;
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    public void setSize(float width, float height) {
        myWidth = width;
        myHeight = height;
    }

    /**
     * The parallax shift of an object at the given distance in meters. The returned point is
     * reused by the next call.
     */
    public Point projectShiftAtDistance(float distance) {
        LandscapeView view = getView();
        Point v = view.getLandParallaxVector();
        float k = getVectorScale() * view.findParallaxFactorAtDistance(distance);
        myShift.x = v == null ? 0 : v.x * k;
        myShift.y = v == null ? 0 : -v.y * k;
        return myShift;
    }
}
