package yo.lib.model.repository;

import yo.host.Host;
import yo.host.config.AppOptions;

/**
 * The app's options repository: getRead() gives the options as the app reads them (the model's
 * AppOptions, whose onChange tells of every change).
 */
public class Options {
    public static AppOptions getRead() {
        return Host.geti().getModel().getOptions();
    }
}
