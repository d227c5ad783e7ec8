/*
 * Builds server request URLs by appending a path to YoServer.url and adding encoded query
 * parameters with Android's Uri.Builder. One lazily created instance, reached through the
 * synchronized geti(), serves all callers, and each compose method returns a plain string.
 */
package yo.lib.model.server;

import android.net.Uri;

/** Composes the location and weather server addresses, under the YoServer.url setting. */
public class LocationServer {
    private static LocationServer ourInstance;

    public static synchronized LocationServer geti() {
        if (ourInstance == null) ourInstance = new LocationServer();
        return ourInstance;
    }

    private Uri.Builder builder(String path) {
        // YoServer.url is read on each call, so a later change to it applies to URLs composed
        // afterward.
        return Uri.parse(YoServer.url + path).buildUpon();
    }

    public String composeLocationSearchUrl(String source, String query, String lang, int limit, String purpose) {
        return builder("/location/search").appendQueryParameter("query", query).appendQueryParameter("lang", lang)
                .appendQueryParameter("limit", Integer.toString(limit)).appendQueryParameter("source", source)
                .appendQueryParameter("purpose", purpose).build().toString();
    }

    public String composeLocationInfoUrl(String locationId) {
        return builder("/location/info").appendQueryParameter("id", locationId).build().toString();
    }

    public String composeGeoLocationUrl(double latitude, double longitude) {
        // Double.toString writes coordinates such as 51.5 and -0.12 with a dot, whatever the
        // locale.
        return builder("/location/geo").appendQueryParameter("lat", Double.toString(latitude))
                .appendQueryParameter("lon", Double.toString(longitude)).build().toString();
    }

    /** request is "current" or "forecast". */
    public String composeWeatherUrl(String locationId, String request) {
        return builder("/weather").appendQueryParameter("id", locationId).appendQueryParameter("request", request).build().toString();
    }
}
