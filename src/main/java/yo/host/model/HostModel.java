/*
 * Builds its four parts in the constructor from the same context and hands them out through
 * getters. load() reads only the widget list and then marks the model loaded; Host.isModelLoaded
 * reports that flag. The locations, options and weather store need no load step here.
 */
package yo.host.model;

import android.content.Context;

import yo.host.config.AppOptions;
import yo.lib.mp.model.location.LocationManager;

/**
 * The app's model: options, locations and widgets. The Application creates it and loads it at start.
 */
public class HostModel {
    private boolean myIsLoaded = false;
    private final WidgetRepository myWidgetRepository;
    private final LocationManager myLocationManager;
    private final AppOptions myOptions;
    private final WeatherStore myWeatherStore;

    public HostModel(Context context) {
        myWidgetRepository = new WidgetRepository(context);
        myLocationManager = new LocationManager(context);
        myOptions = new AppOptions();
        myWeatherStore = new WeatherStore(context);
    }

    public void load() {
        myWidgetRepository.load();
        // Set only after the widgets have loaded, so a load that throws leaves the model unloaded.
        myIsLoaded = true;
    }

    public boolean isModelLoaded() {
        return myIsLoaded;
    }

    public WidgetRepository getWidgetRepository() {
        return myWidgetRepository;
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public AppOptions getOptions() {
        return myOptions;
    }

    public WeatherStore getWeatherStore() {
        return myWeatherStore;
    }
}
