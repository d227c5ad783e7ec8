package yo.host.model;

/**
 * A home-screen widget as it registered itself: its id, the location it shows and its type.
 * Types 3 and 6 show a forecast.
 */
public class WidgetInfo {
    public final int id;
    public final String locationId;
    public final int widgetType;

    public WidgetInfo(int id, String locationId, int widgetType) {
        this.id = id;
        this.locationId = locationId;
        this.widgetType = widgetType;
    }
}
