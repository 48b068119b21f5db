/*
 * Decides on one of two matching broadcast actions whether to resume location work: it first
 * obtains the BackgroundGeolocation singleton and logs the action, then checks Settings flags in a
 * fixed order before starting a schedule or tracking.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize the singleton before handling the action.
        BackgroundGeolocation.getInstance(context, intent);

        String action = intent.getAction();

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback(""))+context.getPackageName()));
        sb.append(TSLog.boxRow(action));
        TSLog.logger.info(sb.toString());

        // Both strings are compared case-insensitively and lead to the same start path; any other
        // action is only logged.
        if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            startAfterBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            startAfterBoot(context, intent);
        }
    }

    /**
     * Boot-complete event received.
     * Starts the schedule or tracking, unless stopOnTerminate is set.
     */
    private void startAfterBoot(Context ctx, Intent intent) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(ctx, intent);

        // stopOnTerminate takes precedence, so nothing starts even when startOnBoot is set.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decryptPrimary(Constants.decryptFallback("")));
            return;
        }
        if (Settings.getStartOnBoot()) {
            Settings.print();
            // The scheduler wins over the enabled flag: with both set only startSchedule runs, and
            // with neither nothing starts.
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            } else if (Settings.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
}
