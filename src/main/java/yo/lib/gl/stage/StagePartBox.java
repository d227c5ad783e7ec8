/*
 * Base sprite for stage parts that react to the stage model. It subscribes to the model's change
 * events only while its content is visible, and forwards each event to doStageChange, an empty
 * hook for subclasses.
 */
package yo.lib.gl.stage;

import k.a.e0.SoundManager;

import rs.lib.gl.i.Sprite;
import rs.lib.mp.event.ChangeEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends Sprite {
    private EventListener<Event> onStageModelChange = event -> doStageChange((ChangeEvent)event);
    protected YoStage myYoStage;

    public StagePartBox(YoStage stage) {
        myYoStage = stage;
    }

    @Override
    protected void setContentVisible(boolean value) {
        // The guard keeps a repeated value from adding the listener twice.
        if(myIsContentVisible == value) return;
        super.setContentVisible(value);
        if (value) {
            getModel().onChange.add(onStageModelChange);
        } else {
            getModel().onChange.remove(onStageModelChange);
        }
    }

    protected void doStageChange(ChangeEvent event) {

    }

    public YoStageModel getModel() {
        return myYoStage.getModel();
    }

    public SoundManager getSoundManager() {
        return getModel().soundManager;
    }
}
