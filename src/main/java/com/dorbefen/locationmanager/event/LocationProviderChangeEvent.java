/*
 * Posted on each provider change; enabled is true when GPS or network location is on.
 */
package com.dorbefen.locationmanager.event;

public class LocationProviderChangeEvent {
    private final boolean enabled;

    public LocationProviderChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
