package app.model.location.weather.data;

/**
 * Weather shown on the stage: the sky's cloudiness and the precipitation.
 */
public class Weather {
    public final Sky sky = new Sky();
    /**
     * "rain", "snow" or null for none.
     */
    public String precipitation;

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
