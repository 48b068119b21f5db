/*
 * Handles a scheduler alarm intent on a worker thread by reading an on/off flag from it and
 * storing that flag in Settings. It then books the next alarm through TSScheduleManager, starts or
 * stops BackgroundGeolocationService, and posts a ScheduleEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String alarmAction = Schedule.decryptString(TSScheduleManager.decryptString(""));

    public ScheduleAlarmService() {
        super(Schedule.decryptString(TSScheduleManager.decryptString("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so such an intent turns tracking off.
        Boolean enabled = intent.getBooleanExtra(Schedule.decryptString(TSScheduleManager.decryptString("")), false);
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Settings must be loaded before the scheduler check below reads it.
        Settings.load(getApplicationContext());
        // When the scheduler is off, the service logs, stops and returns without touching
        // settings, alarms or the service.
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptString(TSScheduleManager.decryptString("")) ));
            stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(Schedule.decryptString(TSScheduleManager.decryptString("")) + enabled));

        Settings.setEnabled(enabled);

        // Schedule next ScheduleAlarm.
        TSScheduleManager.getInstance().scheduleAlarmFor(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        // Start or stop the service.
        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (enabled) {
            // A start is sent only when the service is not already running.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            // The moving flag is cleared before the service is stopped.
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
        // Fire ScheduleEvent.
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
