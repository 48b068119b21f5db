/*
 * Event that TSLocationManager receives: requestId picks the pending request out of its map, and a
 * result with a null location is ignored there.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location received for the SingleLocationRequest with the given id.
 */
public class SingleLocationResult {
    private final int requestId;
    private final Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    public int getRequestId() {
        return requestId;
    }

    public Location getLocation() {
        return location;
    }
}
