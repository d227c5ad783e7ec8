package app.location;

import android.location.Location;

import rs.lib.mp.task.Task;

/** A task that looks for the device location; getLocation() is the found one, null if none. */
public abstract class LocationRequestTask extends Task {
    private Location myLocation;

    public Location getLocation() {
        return myLocation;
    }

    /** Finishes the task with the found location. */
    protected final void finishWithLocation(Location location) {
        myLocation = location;
        done();
    }
}
