package app.data.location.search.api;

/** The location search service's parameters. */
public class LocationSearchApi {
    /** The place database the server searches by default. */
    public static final String DEFAULT_SOURCE = "geonames";
}
