/*
 * Builds a tree of landscape parts, each bound to a display object that it either finds by path
 * under its parent's content container or creates itself. A part goes through init, start, attach,
 * detach and dispose. Each stage runs the part's own protected hook and then walks the children
 * list. add() brings a new child up to the parent's current stage, and remove() detaches it.
 * Parallax shifts come from the nearest ancestor's parallax distance, which is cached per part and
 * cleared through the subtree when a distance changes. Subclasses customize behaviour by
 * overriding the do* hooks.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import kit.base.display.DrawingContainer;
import rs.lib.event.CallbackList;
import k.a.e0.SoundManager;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LandscapePart {
	/**
	 * When the anchor equals this value, a created object is inserted at index 0 of its container
	 * instead of next to a named sibling.
	 */
	public static final String ANCHOR_FIRST = "#first";
	/**
	 * Name given to a found object after it has been moved inside a wrapper container.
	 */
	public static final String WRAPPED_CONTENT_NAME = "content";
	public static final Companion Companion = new Companion();
	/**
	 * Set by init from doCreatePreloadTask and cleared when the task finishes, so later composite
	 * requests only include a task that is still running.
	 */
	private Task myPreloadTask;
	/**
	 * Height of the bound object when it was attached. It is the base for the vertical scale
	 * applied when a near parallax distance is set.
	 */
	private float initialHeight;
	/**
	 * Position the object had when it was attached. Parallax shifts are added to it, and detachDob
	 * puts the object back there.
	 */
	private Point initialLocation;
	/*
	 isEmpty is true when no object was found under path, or the object is an empty container.
	 */
	private boolean isEmpty;
	/**
	 * When true and the object found under path is not a Container, doAttachDob wraps it in a new
	 * Container.
	 */
	public boolean wantContainer = false;
	protected String path;
	/**
	 * Name of a sibling in the content container next to which a created object is inserted; null
	 * appends it at the end.
	 */
	private final String anchor;
	/**
	 * Is attached to landscape
	 */
	public boolean isAttached;
	/**
	 * Whether the part was started.
	 */
	public boolean isStarted;
	/**
	 * When true, getContentContainer falls back to dob and then to the parent's container, and
	 * attach() attaches the children itself. When false, the children wait for
	 * setContentContainer.
	 */
	protected boolean isAutoContentContainer = true;
	public CallbackList<?> onDetach;
	/**
	 * Set by opened(). attachShallow uses it to call opened() again on the children when the part
	 * is re-attached.
	 */
	private boolean wasOpened;
	/**
	 * Some reasonable object, associated with the part.
	 */
	public DisplayObject dob;
	/**
	 * Direct container
	 */
	protected Container myContentContainer;
	/*
	 The view is taken from the parent part on first access.
	 */
	private final Lazy<LandscapeView> viewDelegate;
	/**
	 * An object created for this part, when no existing object was found under path
	 */
	protected DisplayObject createdDob;
	/**
	 * Guards init against a second run. add() reads it to initialize children added after this
	 * part was initialized.
	 */
	private boolean myIsInitialized;
	/**
	 * Parent part
	 */
	public LandscapePart parent;
	/**
	 * Every recursive pass (init, start, attach, layout, events) visits children in this list
	 * order.
	 */
	public ArrayList<LandscapePart> children = new ArrayList<>();
	/**
	 * Landscape the part belongs to
	 */
	protected Landscape myLandscape;
	public YoStageModel stageModel;
	/**
	 * In units scaled by the view's vector scale. Used only to place a created object, and only
	 * when not NaN.
	 */
	public float vectorX = Float.NaN;
	public float vectorY = Float.NaN;
	/**
	 * Distance in meters. When not NaN, the bound object's pseudoZ is set to distance times the
	 * view's pixels per meter.
	 */
	private float distance = Float.NaN;
	/**
	 * Kept until attach when the part is not attached, because converting it to a distance needs
	 * the view's pixels per meter.
	 */
	private float pseudoZ = Float.NaN;
	private boolean isVisible = true;
	/**
	 * The name of an object
	 */
	public String name;
	/**
	 * NaN means the part inherits the distance of its nearest ancestor that has one.
	 */
	protected float myParallaxDistance;
	/**
	 * When not NaN, the vertical shift is projected at this distance instead of the inherited one.
	 */
	protected float myYParallaxDistance;
	private boolean isParallaxSetInDescendantValid;
	private boolean myIsParallaxSetInDescendant;
	/**
	 * Cache of the inherited parallax distance, valid while isDobParallaxDistanceValid is true.
	 */
	private float dobParallaxDistance;
	private boolean isDobParallaxDistanceValid;
	/**
	 * When not NaN, the bound object is scaled vertically by the difference between the shifts at
	 * this distance and at the vertical distance.
	 */
	private float nearParallaxDistance;
	public boolean isDisposed;

	public LandscapePart(Landscape landscape, String path) {
		this(landscape, path, null);
	}

	/**
	 * With a non-null landscape the part is initialized at once. Otherwise init runs later through
	 * init() or when the part is added to an initialized parent.
	 */
	public LandscapePart(Landscape landscape, String path, String anchor) {
		this.path = path;
		this.anchor = anchor;
		this.onDetach = new CallbackList<>();
		// Resolved once, on the first getView call. At that point the parent must already be set,
		// or the call throws unless a subclass overrides getView.
		this.viewDelegate = LazyKt.lazy(() -> {
			LandscapePart parent = LandscapePart.this.parent;
			if(parent == null) {
				throw new IllegalStateException("Required value was null.");
			}

			return parent.getView();
		});
		// NaN marks each of these distances as unset.
		this.myParallaxDistance = Float.NaN;
		this.myYParallaxDistance = Float.NaN;
		this.nearParallaxDistance = Float.NaN;
		this.dobParallaxDistance = Float.NaN;
		if(landscape != null) {
			this.init(landscape);
		}

	}

	public LandscapePart(String path) {
		this((Landscape)null, path);
	}

	public LandscapePart(String path, String anchor) {
		this(null, path, anchor);
	}

	public LandscapePart() {
		this(null, null, null);
	}

	/**
	 * The landscape argument wins, then an already stored landscape, then the parent's. The method
	 * throws if none of these is available.
	 */
	private final void init(Landscape landscape) {
		if(landscape != null) {
			this.myLandscape = landscape;
		} else if(this.myLandscape == null) {
			LandscapePart parent = this.parent;
			if(parent == null) {
				throw new IllegalStateException("Required value was null.");
			}

			this.myLandscape = parent.getLandscape();
		}

		// The flag is set before doInit, so children added from doInit are initialized by add()
		// right away, and the loop below skips them.
		this.myIsInitialized = true;
		this.stageModel = this.getLandscape().getStageModel();
		this.doInit();
		// Children added before init are initialized here, after this part's own doInit, so each
		// child sees its parent already initialized.
		int size = this.children.size();

		for(int i = 0; i < size; ++i) {
			LandscapePart child = this.children.get(i);
			if(!child.myIsInitialized) {
				child.init();
			}
		}

		// Created after the part and its children are initialized, so the hook can rely on their
		// state.
		Task preloadTask = this.doCreatePreloadTask();
		this.myPreloadTask = preloadTask;
		if(preloadTask != null) {
			// A task without a name is named after the path, for example
			// "LandscapePart.preloadTask, path=a/b".
			if(!preloadTask.hasName()) {
				preloadTask.setName("LandscapePart.preloadTask, path=" + this.path);
			}

			preloadTask.onFinishSignal.add(new EventListener<Event>() {
				@Override
				public void onEvent(Event event) {
					LandscapePart.this.setMyPreloadTask(null);
				}
			});
		}
	}

	protected void doInit() {
	}

	/**
	 * Public entry for parts created without a landscape. The landscape then comes from the
	 * parent, so the parent must be set first.
	 */
	public final void init() {
		if(this.myIsInitialized) {
			throw new IllegalStateException("init() called for the second time");
		} else {
			this.init(null);
		}
	}

	protected Task doCreatePreloadTask() {
		return null;
	}

	/**
	 * Merges this part's pending task with its descendants' tasks, recursively. If no child
	 * returns a task, the result is the part's own task, which may be null. If own task T and
	 * child task C exist, the result is a composite of T and C. If the only task is a child task
	 * C, it is wrapped in a composite of its own.
	 */
	public final Task requestCompositePreloadTask() {
		Task preloadTask = this.myPreloadTask;
		int size = this.children.size();
		CompositeTask compositeTask = null;

		for(int i = 0; i < size; ++i) {
			Task childTask = this.children.get(i).requestCompositePreloadTask();
			if(childTask != null) {
				if(compositeTask == null) {
					compositeTask = new CompositeTask();
					compositeTask.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this);
					if(preloadTask != null) {
						compositeTask.add(preloadTask);
					}

					preloadTask = compositeTask;
				}

				compositeTask.add(childTask);
			}
		}

		return preloadTask;
	}

	protected final Task getMyPreloadTask() {
		return this.myPreloadTask;
	}

	protected final void setMyPreloadTask(Task myPreloadTask) {
		this.myPreloadTask = myPreloadTask;
	}

	public final boolean isEmpty() {
		return this.isEmpty;
	}

	/**
	 * In manual mode the explicitly set container is required. In auto mode the method falls back
	 * from the set container to dob and then to the parent's result.
	 */
	public final Container getContentContainer() {
		if(!this.isAutoContentContainer) {
			Container contentContainer = this.myContentContainer;
			if(contentContainer != null) {
				return contentContainer;
			} else {
				LandscapeInfo info = this.getLandscape().info;
				ErrorReporter.setParam("landscape", info != null ? info.getId() : null);
				throw new IllegalStateException("myContentContainer is null unexpectedly, this=" + this);
			}
		} else {
			// For example, a part with a null path has no dob, so it shares its parent's content
			// container.
			DisplayObject contentContainer = this.myContentContainer;
			if(contentContainer == null) {
				contentContainer = this.dob;
			}

			if(contentContainer == null) {
				LandscapePart parent = this.parent;
				if(parent == null) {
					throw new IllegalStateException("Required value was null.");
				}

				contentContainer = parent.getContentContainer();
			}

			// A non-container dob here throws. This can happen when the object found under path is
			// not a Container and wantContainer is false.
			if(!(contentContainer instanceof Container)) {
				throw new IllegalStateException();
			} else {
				return (Container)contentContainer;
			}
		}
	}

	public final Landscape getLandscape() {
		return this.myLandscape;
	}

	protected final void setLandscape(Landscape landscape) {
		this.myLandscape = landscape;
	}

	protected final Landscape getMyLandscape() {
		return this.myLandscape;
	}

	protected final void setMyLandscape(Landscape myLandscape) {
		this.myLandscape = myLandscape;
	}

	public final SoundManager getSoundManager() {
		return this.myLandscape.getStageModel().soundManager;
	}

	public float getVectorScale() {
		return this.getView().getVectorScale();
	}

	public final Stage getStage() {
		return this.myLandscape.getStage();
	}

	public YoStage getYostage() {
		return this.myLandscape.getYostage();
	}

	public boolean isPlay() {
		return this.myLandscape.isPlay();
	}

	public final YoStageModel getStageModel() {
		return this.stageModel;
	}

	public final void setStageModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
	}

	public LandscapeView getView() {
		return this.viewDelegate.getValue();
	}

	/**
	 * Binding happens only while dob is null. A second call only logs.
	 */
	private final void attachDob() {
		if(this.dob != null) {
			Logger.log("LandscapePart.attachDob(), sprite is already attached");
		} else {
			this.doAttachDob();
		}

	}

	/**
	 * With a null path no object is bound, and the part works through its parent's content
	 * container.
	 */
	protected void doAttachDob() {
		String path = this.path;
		if(path == null) {
			return;
		}

		LandscapePart parent = this.parent;
		Container container = parent != null ? parent.getContentContainer() : null;
		if(container == null) {
			throw new IllegalStateException("Required value was null.");
		}

		// A path like "a/b" is split into the parent path "a" and the child name "b"
		String childName;
		if(path.lastIndexOf("/") != -1) {
			childName = path.substring(path.lastIndexOf("/") + 1);
			String parentPath = path.substring(0, path.lastIndexOf("/"));
			// The parent path may have several segments. If it does not resolve to a Container,
			// the method logs and returns, and dob stays null.
			DisplayObject parentDob = DisplayUtil.Companion.findChildByPath(container, parentPath);
			if(!(parentDob instanceof Container)) {
				Logger.log("LandscapePart.doAttachDob(), parent is not container");
				return;
			}

			container = (Container)parentDob;
		} else {
			childName = path;
		}

		DisplayObject child = container.getChildByName(childName);
		// Marks a missing object as empty for now. The found branch recomputes the value.
		this.isEmpty = child == null;
		float pixelsPerMeter = this.getView().getPixelsPerMeter();
		if(child != null) {
			boolean isContainer = child instanceof Container;
			if(!isContainer && this.wantContainer) {
				// Wrap the found object into a container that takes its place
				Container wrapper = new Container();
				wrapper.setX(child.getX());
				wrapper.setY(child.getY());
				wrapper.name = child.name;
				if(isContainer) {
					wrapper.setInteractive(((Container)child).isInteractive());
				}

				// The index is read before the child moves into the wrapper, so the wrapper takes
				// the child's old slot.
				int index = container.getChildren().indexOf(child);
				child.setX(0.0F);
				child.setY(0.0F);
				child.name = WRAPPED_CONTENT_NAME;
				wrapper.addChild(child);
				container.addChildAt(wrapper, index);
				child = wrapper;
			}

			// An empty Container counts as empty, but a DrawingContainer does not, even when it
			// has no children.
			this.isEmpty = child instanceof Container && !(child instanceof DrawingContainer) && ((Container)child).getChildren().size() == 0;
			// Makes the object visible again in case hideStageDob hid it earlier.
			child.setVisible(true);
			if(!Float.isNaN(this.getDistance())) {
				// For example, a distance of 10 m at 50 pixels per meter gives a pseudoZ of 500.
				child.pseudoZ = this.getDistance() * pixelsPerMeter;
			}

			this.dob = child;
		} else {
			// Not found: doCreateDob provides the object, and it is remembered as createdDob so
			// that doDetachDob can remove it from the display later.
			child = this.doCreateDob();
			if(child == null) {
				throw new IllegalStateException("Required value was null.");
			}

			if(!Float.isNaN(this.getDistance())) {
				child.pseudoZ = this.getDistance() * pixelsPerMeter;
			}

			this.createdDob = child;
			this.dob = child;
			if(!Float.isNaN(this.getDistance())) {
				child.pseudoZ = this.getDistance() * pixelsPerMeter;
			}

			// For example, vectorX 2 with a vector scale of 1.5 gives x = 3.
			float vectorScale = this.getVectorScale();
			if(!Float.isNaN(this.vectorX)) {
				child.setX(this.vectorX * vectorScale);
			}

			if(!Float.isNaN(this.vectorY)) {
				child.setY(this.vectorY * vectorScale);
			}

			child.name = childName;
			// A null anchor appends the object, "#first" puts it at index 0, and any other name
			// inserts it at the anchor's index, just before the anchor. A missing anchor uses size
			// - 1, just before the last child.
			String anchor = this.anchor;
			if(anchor == null) {
				container.addChild(child);
			} else if(!anchor.equals(ANCHOR_FIRST)) {
				DisplayObject anchorDob = container.getChildByName(this.anchor);
				int anchorIndex = container.getChildren().size() - 1;
				if(anchorDob == null) {
					Logger.log("LandscapePart.doAttachDob(), anchor not found, myPath=" + path + ", myAnchor=" + this.anchor);
				} else {
					anchorIndex = container.getChildren().indexOf(anchorDob);
					if(anchorIndex == -1) {
						Logger.log("LandscapePart, anchorIndex = -1, myPath=" + path + ", myAnchor=" + this.anchor);
						anchorIndex = container.getChildren().size() - 1;
					}
				}

				container.addChildAt(child, anchorIndex);
			} else {
				container.addChildAt(child, 0);
			}
		}

		// Recorded after positioning in both branches. doReflectParallax offsets from this point,
		// and detachDob restores it.
		this.setInitialLocation(child.getX(), child.getY());
		DisplayObject dob = this.dob;
		if(dob == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			// Read at attach time and used as the base for the vertical scale in
			// doReflectParallax.
			this.initialHeight = DisplayUtil.Companion.getHeight(dob);
		}
	}

	/**
	 * Swapping containers first detaches the children and content from the old container. They are
	 * attached to the new one only if this part is attached and the new container has children, so
	 * ob must not be null while the part is attached.
	 */
	public final void setContentContainer(Container ob) {
		if(this.myContentContainer != ob) {
			if(this.myContentContainer != null) {
				this.detachChildren();
				this.doContentDetach();
			}

			this.myContentContainer = ob;
			if(this.isAttached && ob.getChildren().size() != 0) {
				this.doContentAttach();
				this.attachChildren();
			}

		}
	}

	public float getDistance() {
		return this.distance;
	}

	/**
	 * Reuses the existing Point instead of replacing it.
	 */
	private final void setInitialLocation(float x, float y) {
		Point location = this.initialLocation;
		if(location == null) {
			location = new Point(x, y);
			this.initialLocation = location;
		}

		location.x = x;
		location.y = y;
	}

	/**
	 * Delegates up the tree until some part overrides this method. A part without a parent throws.
	 */
	public DisplayObject buildDobForKey(String key) {
		LandscapePart parent = this.parent;
		if(parent == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			return parent.buildDobForKey(key);
		}
	}

	protected DisplayObject doCreateDob() {
		return new Container();
	}

	/**
	 * Walks up from this part until it finds a non-NaN distance or reaches the root, whose own
	 * value is taken. For example: own NaN, parent NaN, grandparent 200 gives 200, which is then
	 * cached. The root itself gets NaN.
	 */
	protected final float requestDobParallaxDistance() {
		if(this.isDobParallaxDistanceValid) {
			return this.dobParallaxDistance;
		} else {
			LandscapeRootPart rootPart = this.myLandscape.rootPart;
			if(this == rootPart) {
				return Float.NaN;
			}

			// Take the parallax distance of the nearest ancestor that has one
			float parallaxDistance = this.myParallaxDistance;
			for(LandscapePart part = this; Float.isNaN(parallaxDistance) && part != rootPart; parallaxDistance = part.myParallaxDistance) {
				part = part.parent;
				if(part == null) {
					throw new IllegalStateException("Required value was null.");
				}
			}

			this.dobParallaxDistance = parallaxDistance;
			this.isDobParallaxDistanceValid = true;
			return parallaxDistance;
		}
	}

	public float getParallaxDistance() {
		return this.myParallaxDistance;
	}

	/**
	 * A change clears the cached inherited distance on this part and on each descendant that
	 * inherits it.
	 */
	public void setParallaxDistance(float myParallaxDistance) {
		if(this.myParallaxDistance != myParallaxDistance) {
			this.myParallaxDistance = myParallaxDistance;
			Companion.deepResetDobParallaxDistance(this);
		}

	}

	public void setDistance(float distance) {
		if(!MathUtil.isEqual(this.distance, distance)) {
			this.distance = distance;
		}

	}

	public void reflectParallax() {
		this.doReflectParallax();
	}

	/**
	 * The x shift uses the inherited distance. The y shift uses myYParallaxDistance when it is
	 * set. Requires the view's land part.
	 */
	protected void doReflectParallax() {
		DisplayObject dob = this.dob;
		if(dob == null) {
			return;
		}

		float dobParallaxDistance = this.requestDobParallaxDistance();
		LandPart land = this.getView().land;
		if(land == null) {
			throw new IllegalStateException("Required value was null.");
		}

		Point shift = land.projectShiftAtDistance(dobParallaxDistance);
		Point location = this.initialLocation;
		if(location != null) {
			dob.setX(location.x + shift.x);
			if(!Float.isNaN(this.myYParallaxDistance)) {
				shift = land.projectShiftAtDistance(this.myYParallaxDistance);
			}

			dob.setY(location.y + shift.y);
			float shiftY = shift.y;
			if(!Float.isNaN(this.nearParallaxDistance)) {
				shift = land.projectShiftAtDistance(this.nearParallaxDistance);
				// For example, initialHeight 100, vertical shift 10 and near shift 30 give scaleY
				// (30 - 10 + 100) / 100 = 1.2.
				dob.setScaleY((shift.y - shiftY + this.initialHeight) / this.initialHeight);
			}
		} else {
			// Without a recorded location, the shift itself is used as the absolute position.
			dob.setX(shift.x);
			dob.setY(shift.y);
		}

	}

	/**
	 * True if any child has its own parallax distance, or if a child's descendant has one. The
	 * recursive result is cached.
	 */
	public final boolean isParallaxSetInDescendant() {
		if(this.isParallaxSetInDescendantValid) {
			return this.myIsParallaxSetInDescendant;
		} else {
			int size = this.children.size();
			boolean isSet = false;

			for(int i = 0; i < size; ++i) {
				LandscapePart child = this.children.get(i);
				if(!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) {
					isSet = true;
				}

				if(isSet) {
					break;
				}
			}

			this.myIsParallaxSetInDescendant = isSet;
			this.isParallaxSetInDescendantValid = true;
			return isSet;
		}
	}

	/**
	 * The value is always stored, but the distance is updated only when the part is attached.
	 * Otherwise attach() does the conversion. A NaN pixels-per-meter value throws.
	 */
	public final void setPseudoZ(float pseudoZ) {
		this.pseudoZ = pseudoZ;
		if(this.isAttached) {
			float pixelsPerMeter = this.getView().getPixelsPerMeter();
			if(Float.isNaN(pixelsPerMeter)) {
				throw new IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + this.path);
			}

			this.setDistance(this.pseudoZ / pixelsPerMeter);
		}

	}

	/**
	 * Uses the "ground" group. A null object is reported instead of thrown.
	 */
	protected final void setDistanceColorTransform(DisplayObject ob, float distance) {
		if(ob == null) {
			ErrorReporter.report(new IllegalArgumentException("ob is null"));
		} else {
			this.setDistanceColorTransform(ob, distance, "ground");
		}

	}

	/**
	 * The stage model fills the object's color transform array for this distance and group, and
	 * the object then applies it.
	 */
	protected final void setDistanceColorTransform(DisplayObject ob, float distance, String group) {
		float[] colorTransform = ob.requestColorTransform();
		this.stageModel.findColorTransform(colorTransform, distance, group);
		ob.applyColorTransform();
	}

	/**
	 * Runs doStart at most once and does not touch the children.
	 */
	private final void startShallow() {
		if(this.isStarted) {
			Logger.log("LandscapePart.startShallow(), second time call");
		} else {
			this.doStart();
			this.isStarted = true;
		}

	}

	protected void doStart() {
	}

	/**
	 * Starts this part, then attaches it if the parent is attached and the part is visible. The
	 * children start only after that, so each child sees this part attached and attaches itself.
	 * doAfterAttach runs last. A part without a parent throws.
	 */
	public final void start() {
		if(this.isStarted) {
			Logger.log("LandscapePart.start(), second time call");
		} else {
			this.startShallow();
			LandscapePart parent = this.parent;
			if(parent == null) {
				throw new IllegalStateException("Required value was null.");
			}

			if(parent.isAttached) {
				if(this.isVisible) {
					this.doContentAttach();
					this.attachShallow();
				} else {
					// A hidden part stays detached but its object is hidden, so it does not show
					// on stage.
					this.hideStageDob();
				}
			}

			int size = this.children.size();

			for(int i = 0; i < size; ++i) {
				LandscapePart child = this.children.get(i);
				if(!child.isStarted) {
					child.start();
				}
			}

			if(parent.isAttached) {
				this.doAfterAttach();
			}

		}
	}

	/**
	 * Runs only after start, and recurses only into attached, visible children.
	 */
	public final void layout() {
		if(this.isStarted) {
			this.doLayout();
			int size = this.children.size();

			for(int i = 0; i < size; ++i) {
				LandscapePart child = this.children.get(i);
				if(child.isAttached && child.getVisible()) {
					child.layout();
				}
			}

		}
	}

	protected void doLayout() {
	}

	/**
	 * The hook runs before the children's. The flag is set afterwards, so later re-attaches call
	 * opened() on the children again.
	 */
	public final void opened() {
		this.doOpened();

		for(LandscapePart child : this.children) {
			if(child.isAttached) {
				child.opened();
			}
		}

		this.wasOpened = true;
	}

	protected void doOpened() {
	}

	protected final boolean getWasOpened() {
		return this.wasOpened;
	}

	protected final void setWasOpened(boolean wasOpened) {
		this.wasOpened = wasOpened;
	}

	/**
	 * Starts the part if needed. A stored pseudoZ is converted to a distance before attachShallow,
	 * so the bound object gets its pseudoZ during binding.
	 */
	public void attach() {
		if(!this.isStarted) {
			this.startShallow();
		}

		if(this.isAttached) {
			Logger.log("LandscapePart.attach(), second call");
		} else {
			if(!Float.isNaN(this.pseudoZ)) {
				float pixelsPerMeter = this.getView().getPixelsPerMeter();
				this.setDistance(this.pseudoZ / pixelsPerMeter);
			}

			this.attachShallow();
			// In manual mode the content and the children are attached later by
			// setContentContainer.
			if(this.isAutoContentContainer) {
				this.doContentAttach();
				this.attachChildren();
			}

			this.doAfterAttach();
		}
	}

	protected void doAfterAttach() {
	}

	/**
	 * The flag is set before attachDob and doAttach. All children get opened() again if the part
	 * was opened before, whether or not they are attached.
	 */
	private final void attachShallow() {
		if(this.isAttached) {
			Logger.log("LandscapePart.attachShallow(), second call");
		} else {
			this.isAttached = true;
			this.attachDob();
			this.doAttach();

			for(LandscapePart child : this.children) {
				if(this.wasOpened) {
					child.opened();
				}
			}

		}
	}

	protected void doContentAttach() {
	}

	protected void doContentDetach() {
	}

	/**
	 * Visible children are attached if needed. The stage objects of invisible children are hidden
	 * instead.
	 */
	protected final void attachChildren() {
		int size = this.children.size();

		for(int i = 0; i < size; ++i) {
			LandscapePart child = this.children.get(i);
			if(child.getVisible()) {
				if(!child.isAttached) {
					child.attach();
				}
			} else {
				child.hideStageDob();
			}
		}

	}

	protected void doAttach() {
	}

	/**
	 * Order: the flag is cleared, the children are detached first, onDetach listeners are
	 * notified, the hook runs, and then the object is released.
	 */
	public void detach() {
		if(!this.isAttached) {
			Logger.log("LandscapePart.detach(), part is not attached");
		} else {
			this.isAttached = false;
			this.detachChildren();
			this.onDetach.dispatch(null);
			this.doDetach();
			if(this.dob != null) {
				this.detachDob();
			}

		}
	}

	protected final void detachChildren() {
		int size = this.children.size();
		// Iterate over a copy, as detaching may change the children list
		ArrayList<LandscapePart> copy = new ArrayList<>(size);

		for(int i = 0; i < size; ++i) {
			copy.add(this.children.get(i));
		}

		for(int i = 0; i < size; ++i) {
			LandscapePart child = copy.get(i);
			if(child.isAttached) {
				child.detach();
			}
		}
	}

	protected void doDetach() {
	}

	/**
	 * Restores the initial position, which removes any parallax shift, and clears dob so that a
	 * later attach binds the object again.
	 */
	private final void detachDob() {
		DisplayObject dob = this.dob;
		if(dob == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			this.doDetachDob();
			Point location = this.initialLocation;
			if(location != null) {
				dob.setX(location.x);
				dob.setY(location.y);
			}

			this.dob = null;
		}
	}

	/**
	 * Only an object this part created is removed from the display; a found object stays in the
	 * scene.
	 */
	protected void doDetachDob() {
		DisplayObject createdDob = this.createdDob;
		if(createdDob != null) {
			Container parent = createdDob.parent;
			if(parent != null) {
				parent.removeChild(createdDob);
			}

			this.createdDob = null;
		}
	}

	public final boolean getVisible() {
		return this.isVisible;
	}

	/**
	 * Showing the part attaches it only if the parent is attached, and throws when there is no
	 * parent. Hiding an attached part detaches it and then hides its stage object.
	 */
	public final void setVisible(boolean isVisible) {
		if(this.isVisible != isVisible) {
			this.isVisible = isVisible;
			if(this.isVisible) {
				LandscapePart parent = this.parent;
				if(parent == null) {
					throw new IllegalStateException("Required value was null.");
				}

				if(parent.isAttached) {
					this.attach();
				}
			} else if(this.isAttached) {
				this.detach();
				this.hideStageDob();
			}

		}
	}

	/**
	 * Looks up the path, which may contain slashes, under the parent's content container and hides
	 * what it finds. A null path does nothing.
	 */
	private final void hideStageDob() {
		String path = this.path;
		if(path == null) {
			return;
		}

		LandscapePart parent = this.parent;
		if(parent == null) {
			throw new IllegalStateException("Required value was null.");
		}

		DisplayObject stageDob = DisplayUtil.Companion.findChildByPath(parent.getContentContainer(), path);
		if(stageDob != null) {
			stageDob.setVisible(false);
		}

	}

	/**
	 * Detaches the part, disposes its children, runs the hook, unlinks it from its parent and
	 * marks it disposed.
	 */
	public void dispose() {
		if(this.isAttached) {
			this.detach();
		}

		this.removeAll();
		this.doDispose();
		LandscapePart parent = this.parent;
		if(parent != null) {
			parent.remove(this);
			this.parent = null;
		}

		this.isDisposed = true;
	}

	protected void doDispose() {
	}

	/**
	 * Each child's dispose removes it from this list through remove(), so index 0 is a different
	 * child on each pass.
	 */
	public final void removeAll() {
		// Guard against children that do not leave the list when disposed
		int attemptsLeft = 1000;

		while(this.children.size() != 0) {
			this.children.get(0).dispose();
			--attemptsLeft;
			if(attemptsLeft < 0) {
				Logger.log("infinite loop in LandscapePart");
				break;
			}
		}

		this.children = new ArrayList<>();
	}

	public final void add(LandscapePart child) {
		this.add(-1, child);
	}

	/**
	 * An index of -1 appends the child. The child is first removed from its old parent, which
	 * detaches it. It is then brought up to this part's stage: init, start, attach. When this part
	 * is attached and the child is visible, start() already attaches the child, so the last check
	 * is skipped.
	 */
	public final void add(int index, LandscapePart child) {
		LandscapePart oldParent = child.parent;
		if(oldParent != null) {
			oldParent.remove(child);
		}

		if(index != -1) {
			this.children.add(index, child);
		} else {
			this.children.add(child);
		}

		child.parent = this;
		if(this.myIsInitialized && !child.myIsInitialized) {
			child.init();
		}

		if(this.isStarted && !child.isStarted) {
			child.start();
		}

		if(this.isAttached && !child.isAttached) {
			child.attach();
		}

	}

	/**
	 * Does nothing if this part is not the child's parent. The child is detached and unlinked but
	 * not disposed.
	 */
	public final void remove(LandscapePart child) {
		if(child.parent == this) {
			if(child.isAttached) {
				child.detach();
			}

			int index = this.children.indexOf(child);
			if(index != -1) {
				this.children.remove(index);
			} else {
				Logger.log("LandscapePart.remove(), child not found in parent array.");
			}

			child.parent = null;
		}
	}

	protected boolean doSpecialEvent(String event) {
		return false;
	}

	/**
	 * Depth-first, with the part before its children. The first part whose hook returns true stops
	 * the walk.
	 */
	public final boolean specialEvent(String event) {
		if(this.doSpecialEvent(event)) {
			return true;
		} else {
			int size = this.children.size();

			for(int i = 0; i < size; ++i) {
				if(this.children.get(i).specialEvent(event)) {
					return true;
				}
			}

			return false;
		}
	}

	protected void doPlay(boolean play) {
	}

	/**
	 * This part's hook runs whether or not it is attached; the children are updated only when
	 * attached.
	 */
	public void setPlay(boolean play) {
		this.doPlay(play);
		int size = this.children.size();

		for(int i = 0; i < size; ++i) {
			LandscapePart child = this.children.get(i);
			if(child.isAttached) {
				child.setPlay(play);
			}
		}

	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	/**
	 * Each child checks its own attached state when recursing, so detached subtrees are skipped.
	 */
	public final void stageModelChange(YoStageModelDelta delta) {
		if(this.isAttached) {
			this.doStageModelChange(delta);
			int size = this.children.size();

			for(int i = 0; i < size; ++i) {
				this.children.get(i).stageModelChange(delta);
			}

		}
	}

	/**
	 * True if this part or an ancestor has an explicit content container. Reaching a part without
	 * a parent throws, unless a subclass overrides the method.
	 */
	public boolean isContentSet() {
		Container contentContainer = this.myContentContainer;
		if(contentContainer != null) {
			return true;
		} else {
			LandscapePart parent = this.parent;
			if(parent == null) {
				throw new IllegalStateException("Required value was null.");
			} else {
				return parent.isContentSet();
			}
		}
	}

	@Override
	public String toString() {
		if(this.name != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", name=");
			builder.append(this.name);
			return builder.toString();
		} else {
			return super.toString();
		}
	}

	/**
	 * Holds the recursive reset of cached parallax distances, called by setParallaxDistance.
	 */
	public static final class Companion {
		private final void deepResetDobParallaxDistance(LandscapePart part) {
			part.dobParallaxDistance = Float.NaN;
			part.isDobParallaxDistanceValid = false;
			ArrayList<LandscapePart> children = part.children;
			int size = children.size();

			for(int i = 0; i < size; ++i) {
				LandscapePart child = children.get(i);
				// Only children that inherit (own distance NaN) are reset, cached or not, so that
				// cached values deeper down are reset too. A child with its own distance keeps its
				// cache, and so does its subtree.
				if(Float.isNaN(child.myParallaxDistance)) {
					this.deepResetDobParallaxDistance(child);
				}
			}

		}

		private Companion() {
		}
	}
}
