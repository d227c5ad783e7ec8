/*
 * Root sprite of the stage: it owns the stage model, the texture controller and, when a sound
 * manager is given, a sound pool, and it hosts the current landscape inside a dedicated container
 * child. setLandscape swaps landscapes and uses a lazily created SkyLandscape stub whenever null
 * is asked for; the stub is only detached when replaced, while other landscapes are disposed.
 * doLayout fits the landscape to the stage size, centres it vertically and clips drawing to where
 * the two overlap. Parallax rotation set from outside is stored and pushed to the landscape view
 * on change and on layout.
 */
package yo.lib.gl.stage;

import android.content.Context;

import rs.lib.mp.Logger;
import k.a.a0.Renderer;
import k.a.e0.SoundManager;
import k.a.e0.SoundPool;
import rs.lib.event.CallbackList;

import rs.lib.gl.i.Sprite;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.FontStyle;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

public final class YoStage extends Sprite {
    @Override
    protected void doBeforeChildrenDispose() {
        getStageModel().ticker.setEnabled(false);
        if(myLandscape != null) {
            myLandscape.detach();
            myLandscape.dispose();
            myLandscape = null;
        }
        // The stub is kept while another landscape shows, so it is released here too.
        if(myStubLandscape != null && !myStubLandscape.isDisposed()) {
            myStubLandscape.dispose();
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    public final void doDispose () {
        myModel.dispose();
        myModel = null;
        if(myLandscape != null) myLandscape.dispose();
		myTextureController.dispose();
		myTextureController = null;

		myRenderer = null;
        if(mySoundPool != null){
            mySoundPool.dispose();
            mySoundPool = null;
        }

        super.doDispose();
    }

    public SoundPool getSoundPool(){
        return mySoundPool;
    }

    private boolean myIsParallaxEnabled = false;
    private Point myParallaxRotation = new Point(0,0) ;
    private Sprite myLandscapeContainer;
    private Renderer myRenderer;
	private YoStageTextureController myTextureController;
	private SoundPool mySoundPool;
	public Context activityContext;
    public int myHudDisclosureY = 0;

    public int getHudDisclosureY() {
        return myHudDisclosureY;
    }

    public void init () {
        // Precondition: requestLoadTask on the texture controller has run and its sky atlas has
        // loaded; otherwise this throws.
        if(myTextureController.skyAtlasTask.getAtlas() == null) throw new RuntimeException("skyAtlas is null");
    }

    public boolean isParallaxEnabled() {
        return myIsParallaxEnabled;
    }

    public void setHudDisclosureY(int y) {
        myHudDisclosureY = y;
    }

    private YoStageModel myModel;
    private Landscape myLandscape;
    private SkyLandscape myStubLandscape;

    public YoStage(MomentModel momentModel, Renderer renderer, SoundManager soundManager) {
        setStage(renderer.stage);
        myModel = new YoStageModel(momentModel, soundManager);
        myRenderer = renderer;
        myTextureController = new YoStageTextureController(renderer);
        myLandscapeContainer = new Sprite();
        addChild(myLandscapeContainer);
        // Without a sound manager the sound pool stays null, so getSoundPool callers must allow
        // for null.
        if(soundManager != null){
            mySoundPool = new SoundPool(soundManager);
        }
    }

    public YoStageModel getStageModel() {
        return myModel;
    }

    public SkyLandscape requestStubLandscape () {
        // The stub is created once and reused; setLandscape keeps it alive across swaps.
        if(myStubLandscape == null ) {
            myStubLandscape = new SkyLandscape(this);
        }
        return myStubLandscape;
    }

    public void closeLandscape() {
        setLandscape(null);
    }

    public CallbackList<Event> onLandscapeChange = new CallbackList<>();
    public boolean landscapePreview;

    public void setLandscape(Landscape landscape) {
        SkyLandscape stubLandscape = requestStubLandscape();
        // Null means the stub, so myLandscape is never null once this call has gone past the early
        // return.
        if(landscape == null) landscape = stubLandscape;
        if(myLandscape == landscape) return;

        if(landscape.info == null) Logger.error("YoStage.setLandscape(), landscape.info is null", "landscape=" + landscape);

        // An outgoing stub is detached and removed but kept for reuse; any other landscape is also
        // disposed.
        if(myLandscape != null) {
            if (myLandscape == myStubLandscape) {
                myStubLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
            } else {
                myLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
                myLandscape.dispose();
            }
        }

        // The viewport is only set once the stage has a real size; otherwise doLayout sets it
        // later.
        if(!Float.isNaN(getWidth()) && !Float.isNaN(getHeight())) {
            landscape.setViewport((int) getWidth(), (int) getHeight());
        }

        LandscapeChangeEvent e = new LandscapeChangeEvent();

        // The event is filled before myLandscape changes, so it carries the previous landscape.
        e.oldLandscape = myLandscape;
        e.newLandscape = landscape;
        myLandscape = landscape;
        myLandscapeContainer.addChild(landscape);

        landscape.attach(landscape.info);

        landscape.setPlay(myIsContentPlay);

        // An invisible stage skips the immediate apply; doContentVisible invalidates once content
        // shows.
        if (isContentVisible()) {
            invalidate();
            apply();
        }

        LandscapeView view = myLandscape.getView();
        // Opening zoom: the view jumps to 5% larger than its current transform and animates back,
        // so scale 1.0 starts at 1.05 and returns to 1.0. It is skipped when the renderer disables
        // animation, the view is not ready, or it has no default transform.
        if(!myRenderer.isAnimationDisabled() && view.isReadyToTransform() && view.defaultTransform != null) {
            LandscapeTransform currentTransform = view.getTransform();
            LandscapeTransform baseTransform = new LandscapeTransform(currentTransform);
            LandscapeTransform finalTransform = new LandscapeTransform(baseTransform);
            finalTransform.scale *= 1.05f;
            view.assignTransform(finalTransform);
            view.animateTransform(baseTransform, 0.0625f * 0.01f);
        }

        // Listeners hear of the change only after the new landscape is attached and set playing.
        landscape.opened();
        onLandscapeChange.dispatch(e);
    }

    @Override
    protected void doContentVisible(boolean value) {
        if(value) invalidate();
    }

    @Override
    protected void doContentPlay(boolean value) {
        getStageModel().setPlay(value);
        // The model follows the play state even when no landscape is set.
        if (myLandscape == null) return;
        myLandscape.setPlay(value);
    }

    public void setParallaxEnabled (boolean value) {
        if (myIsParallaxEnabled == value) return;
        myIsParallaxEnabled = value;
        if(myLandscape != null) {
            myLandscape.invalidate();
        }
    }

	private void reflectScrollAndParallaxToLandscape () {
		// This is a no-op until a landscape with non-zero width exists, and also when the view
		// animates its own parallax.
		if (myLandscape == null || myLandscape.getWidth() == 0) return;
        LandscapeView view = myLandscape.getView();
        if (view.isOwnParallaxAnimation()) return;
        view.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);
	}

    @Override
    protected void doLayout() {
        if(myLandscape == null) return;
        if (!isContentVisible()) return;

        if(!Float.isNaN(getWidth()) && !Float.isNaN(getHeight())) {
            int w = (int)getWidth();
            int h = (int)getHeight();
            myLandscape.setViewport(w, h);
            myLandscape.apply();
        }

        // Example: stage height 800 and landscape height 600 give y = 400 - 300 = 100; a landscape
        // as tall as the stage or taller sits at y 0.
        if(myLandscape.getHeight() < getHeight()) {
            myLandscape.setY(getHeight() / 2 - myLandscape.getHeight() / 2);
        }
        else {
            myLandscape.setY(0);
        }

        reflectScrollAndParallaxToLandscape();
        Rectangle clipRect = new Rectangle(0, 0, getWidth(), getHeight());
        Rectangle landscapeRect = new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight());
        // The clip is the overlap of the stage and landscape bounds, so nothing draws outside the
        // landscape area.
        clipRect = clipRect.intersection(landscapeRect);
        setClipRect(clipRect);
    }

    public Landscape getLandscape() {
        return myLandscape;
    }

    public void setStubLandscape() {
        setLandscape(null);
    }

    public DisplayObject getLandscapeContainer() {
        return myLandscapeContainer;
    }

    public YoStageModel getModel() {
        return myModel;
    }

    public Renderer getRenderer() {
        return myRenderer;
    }

    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;

	public YoStageTextureController getTextureController () {
		return myTextureController;
	}

	public void setParallaxRotation (float x, float y) {
		// Unchanged values return early and skip the push to the view.
		if (myParallaxRotation.x == x && myParallaxRotation.y == y) return ;
		myParallaxRotation.x = x;
		myParallaxRotation.y = y;

		reflectScrollAndParallaxToLandscape();
	}
}
