/*
 * Ties an actor's play state and ticker to the stage model of its landscape view while the actor
 * is on stage. On stage add it copies the model's play flag, subscribes to play changes and takes
 * the model's ticker. On removal it stops play, unsubscribes and clears the ticker before the base
 * removal runs.
 */
package yo.lib.gl.stage.landscape;

import app.model.location.weather.data.Weather;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeActor extends Actor {
    private boolean myIsInsideStageAdded;
    public LandscapeView landscapeView;
    /**
     * Registered only between stage add and stage removal; the disposed check drops any event that
     * arrives after disposal.
     */
    private final EventListener<Event> onStagePlayChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (LandscapeActor.this.isDisposed()) {
                return;
            }
            LandscapeActor.this.handleStagePlayChange();
        }
    };

    public LandscapeActor(LandscapeView landscapeView, DisplayObject stage) {
        super(stage);
        this.landscapeView = landscapeView;
    }

    private final void handleStagePlayChange() {
        setPlay(this.landscapeView.getStageModel().isPlay());
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Play is set from the current model value before subscribing, so the state is right even
        // if no change event ever fires.
        setPlay(getStageModel().isPlay());
        YoStageModel model = this.landscapeView.getStageModel();
        model.onPlayChange.add(this.onStagePlayChange);
        setTicker(model.ticker);
    }

    @Override
    protected void doStageRemoved() {
        setPlay(false);
        this.landscapeView.getStageModel().onPlayChange.remove(this.onStagePlayChange);
        setTicker(null);
        super.doStageRemoved();
    }

    public final float getLandscapeVectorScale() {
        return this.landscapeView.getVectorScale();
    }

    public final YoStageModel getStageModel() {
        return this.landscapeView.getStageModel();
    }

    public Weather getWeather() {
        return this.landscapeView.getStageModel().getWeather();
    }
}
