package yo.lib.model.server;

/**
 * The app's server address: a setting, read from the "yo.server" system property, that points every server
 * call (location search and info, weather, landscapes, comments) at one host.
 */
public class YoServer {
    public static String url = System.getProperty("yo.server", "http://127.0.0.1:8080");
}
