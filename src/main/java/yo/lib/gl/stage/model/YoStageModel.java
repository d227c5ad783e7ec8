package yo.lib.gl.stage.model;

import app.model.location.weather.data.Weather;

import k.a.e0.SoundManager;

import rs.lib.event.CallbackList;
import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Ticker;

import yo.lib.model.location.moment.MomentModel;

/**
 * What the stage shows: the moment (and so the light), the weather, the play state and the
 * ticker that animates the stage. Changes are sent through onChange as a YoStageModelDelta.
 */
public class YoStageModel {
    public final MomentModel momentModel;
    public final SoundManager soundManager;
    public final Ticker ticker = new Ticker();
    public final CallbackList<Event> onChange = new CallbackList<>();
    public final CallbackList<Event> onPlayChange = new CallbackList<>();
    public final Light light = new Light();
    public final Air air = new Air();
    public final SkyModel sky = new SkyModel(this);
    private Weather myWeather = new Weather();
    /**
     * Follows the stage's play state, which is on from the start.
     */
    private boolean myIsPlay = true;
    private final EventListener<Event> onMomentChange = e -> {
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.light = true;
        update(delta);
    };

    public YoStageModel(MomentModel momentModel, SoundManager soundManager) {
        this.momentModel = momentModel;
        this.soundManager = soundManager;
        momentModel.onChange.add(onMomentChange);
        ticker.setEnabled(true);
        updateLight();
    }

    public void dispose() {
        momentModel.onChange.remove(onMomentChange);
        ticker.setEnabled(false);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        ticker.setEnabled(value);
        onPlayChange.dispatch(null);
    }

    public Weather getWeather() {
        return myWeather;
    }

    public void setWeather(Weather weather) {
        myWeather = weather;
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.all = true;
        update(delta);
    }

    /**
     * Recomputes the light and the air and tells the listeners what changed.
     */
    public void update(YoStageModelDelta delta) {
        updateLight();
        onChange.dispatch(new DeltaEvent(Event.create(), delta));
    }

    private void updateLight() {
        long ms = momentModel.moment.getLocalTimeMs();
        float hour = (ms % DAY_MS + DAY_MS) % DAY_MS / (float) HOUR_MS;
        // The sun is up from 6 to 18 and highest at noon.
        float daylight = (float) Math.sin((hour - 6) / 12 * Math.PI);
        daylight = Math.max(0, Math.min(1, daylight * 2 + 0.2f));
        if (myWeather.sky.isOvercast()) daylight *= 0.8f;
        light.daylight = daylight;
        light.ambientLightColor = mix(NIGHT_LIGHT, 0xFFFFFF, daylight);
        int airDay = myWeather.sky.isOvercast() ? 0xB4B8BC : 0xC8DCF0;
        air.airColor = mix(NIGHT_AIR, airDay, daylight);
    }

    public void findColorTransform(float[] ct, float distance) {
        findColorTransform(ct, distance, null);
    }

    /**
     * The ambient light, hazed toward the air colour with the distance in meters (half way at
     * 2000 m). The "sky" group gets no haze.
     */
    public void findColorTransform(float[] ct, float distance, String group) {
        float haze = Float.isNaN(distance) || "sky".equals(group) ? 0 : 1 - (float) Math.pow(0.5, Math.max(0, distance) / 2000);
        ColorTransform.setColor(ct, mix(light.ambientLightColor, air.airColor, haze), 1f);
    }

    public static int mix(int c1, int c2, float ratio) {
        int r = (int) (((c1 >> 16) & 0xFF) * (1 - ratio) + ((c2 >> 16) & 0xFF) * ratio);
        int g = (int) (((c1 >> 8) & 0xFF) * (1 - ratio) + ((c2 >> 8) & 0xFF) * ratio);
        int b = (int) ((c1 & 0xFF) * (1 - ratio) + (c2 & 0xFF) * ratio);
        return (r << 16) | (g << 8) | b;
    }

    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;
    private static final int NIGHT_LIGHT = 0x2A3050;
    private static final int NIGHT_AIR = 0x101828;

    public static class Light {
        /**
         * 0 at night, 1 in full day.
         */
        public float daylight = 1;
        public int ambientLightColor = 0xFFFFFF;
    }

    public static class Air {
        public int airColor = 0xC8DCF0;
    }
}
