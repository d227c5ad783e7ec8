/*
 * Event identified only by its type string, with one predefined type constant.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.event.Event;

public class LandscapeHostEvent extends Event {
    public static final String OPEN_ALARM_CLOCK = "openAlarmClock";

    public LandscapeHostEvent(String type) {
        super(type);
    }
}
