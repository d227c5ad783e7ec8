package app.model.location.weather.data;

import org.json.JSONObject;

/**
 * Weather shown on the stage: the sky's cloudiness and the precipitation.
 */
public class Weather {
    public final Sky sky = new Sky();
    /**
     * "rain", "snow" or null for none.
     */
    public String precipitation;

    /**
     * The weather server's answer: its "sky" is the clouds, or "rain" or "snow" falling from an overcast sky.
     */
    public static Weather fromJson(JSONObject json) {
        Weather weather = new Weather();
        String sky = json.optString("sky", weather.sky.clouds);
        boolean falls = "rain".equals(sky) || "snow".equals(sky);
        weather.precipitation = falls ? sky : null;
        weather.sky.clouds = falls ? Sky.OVERCAST : sky;
        return weather;
    }

    public static class Sky {
        public static final String OVERCAST = "overcast";
        /**
         * "clear", "partlyCloudy", "cloudy", "overcast"...
         */
        public String clouds = "clear";

        public boolean isOvercast() {
            return OVERCAST.equals(clouds);
        }
    }
}
