/*
 * Immutable event that only carries the Context passed in when it is posted.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Posted after a configuration update; Settings.changed tells which settings changed.
 */
public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
