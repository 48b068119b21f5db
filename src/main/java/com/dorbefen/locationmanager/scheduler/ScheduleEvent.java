/*
 * Immutable event telling subscribers whether the scheduler turned tracking on (true) or off
 * (false).
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Posted when the scheduler switches tracking on or off.
 */
public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
