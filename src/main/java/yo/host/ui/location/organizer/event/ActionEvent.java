package yo.host.ui.location.organizer.event;

import android.os.Bundle;

/** An action the panel asks its host to perform: 9 opens the location properties (data: extra_location_id, extra_is_home). */
public class ActionEvent {
    public final int id;
    public final Bundle data;

    public ActionEvent(int id, Bundle data) {
        this.id = id;
        this.data = data;
    }
}
