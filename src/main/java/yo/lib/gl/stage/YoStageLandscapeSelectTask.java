/*
 * Task group that loads one landscape by id and installs it on the stage once loading ends. doInit
 * adds a load task built by LandscapeLoadTaskFactory, and that task's finish callback hands the
 * loaded landscape to YoStage.setLandscape and requests a render.
 */
package yo.lib.gl.stage;

import rs.lib.mp.Logger;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends TaskGroup {
	private LandscapeLoadTask myLandscapeLoadTask;
	private final String myLandscapeId;
	/**
	 * Must be set before the load finishes; the stage is marked as previewing only when the load
	 * also succeeds.
	 */
	public boolean preview = false;
	private final YoStage myYoStage;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		myYoStage = stage;

		// Ids starting with "#" are rejected. The id is recorded for the error report before
		// throwing. A null id passes, and doInit skips the load.
		if(landscapeId != null && landscapeId.startsWith("#")) {
			ErrorReporter.setParam("landscapeId", landscapeId);
			throw new IllegalArgumentException("unexpected landscape id");
		}

		myLandscapeId = landscapeId;

		setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
	}

	@Override
	protected void doInit() {
		if (myLandscapeId == null) {
			Logger.log("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
			return;
		}

		LandscapeLoadTask loadTask = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
		myLandscapeLoadTask = loadTask;
		loadTask.onFinishCallback = onLoadFinish;
		add(loadTask);
	}

	private Task.FinishCallback onLoadFinish = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if(myLandscapeLoadTask == null) {
				ErrorReporter.report(new IllegalStateException("myLandscapeLoadTask is null"));
				return;
			}
			// A cancelled load leaves the stage's landscape as it was.
			if (myLandscapeLoadTask.isCancelled()) {
				myLandscapeLoadTask = null;
				return;
			}
			myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();
			Landscape landscape = myLandscapeLoadTask.landscape;
			// A null landscape here makes setLandscape show the stub.
			myYoStage.setLandscape(landscape);
			myLandscapeLoadTask = null;
			// Requests a render so the new landscape gets drawn.
			myYoStage.getRenderer().getThreadController().getRenderLoop().requestRender();
		}
	};

	public String getLandscapeId() {
		return myLandscapeId;
	}


}
