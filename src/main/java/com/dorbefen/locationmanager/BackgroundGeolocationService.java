/*
 * Runs a started Android service that drives location tracking: once Google Play services are
 * connected it enables tracking, starts geofencing and activity recognition, and applies the
 * motion state saved in Settings. Activity-recognition results arrive over the EventBus and decide
 * between moving and stationary. A switch to stationary first arms an exact stop-timeout alarm,
 * and a later StopTimeoutEvent applies the stationary state. applyMotionState cancels pending
 * position requests, stops location updates, turns the heartbeat alarm off or on, saves the new
 * state and requests a motion-change position. Config changes, provider changes and change-pace
 * tasks also arrive as EventBus events, and onDestroy unregisters from the bus and cancels both
 * alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.crypto.SettingsUtils;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {
    private static final String primaryTag                                  = Constants.decryptPrimary(Constants.decryptFallback(""));
    private static final String secondaryTag                                = Constants.decryptPrimary(Constants.decryptFallback(""));
    private static final String tertiaryTag                                 = Constants.decryptPrimary(Constants.decryptFallback(""));

    public static final String EXTRA_KEY                                    = Constants.decryptPrimary(Constants.decryptFallback(""));
    public static final String CONFIG_KEY                                   = Constants.decryptPrimary(Constants.decryptFallback(""));


    /**
     * Set in onStartCommand and cleared in releaseResources, so isRunning reports whether a live
     * instance has been started and not yet destroyed.
     */
    private static BackgroundGeolocationService instance = null;

    private BackgroundGeolocation geolocation;

    /**
     * Id of the most recent start request, also reused as the id of the foreground notification.
     */
    private int startId;

    private Intent startIntent;

    // Alarm intent for the stop-timeout.
    private PendingIntent stopTimeoutIntent = null;

    // Last good location, cached when the stop-timeout began.
    private Location lastGoodLocation = null;
    // Timestamp when detection of stationary-state began.
    private long stationarySince = 0L;

    private Integer lastInterval = null;

    private Boolean started = false;

    // Reference to the stop-after-elapsed-minutes timer.
    private Date stopAfterTime;

    // Handler whose callbacks are cleared on destroy.
    private Handler handler = null;

    /**
     * Each of these three fields holds the request last issued for its purpose, so a newer request
     * of the same kind can cancel the older one first.
     */
    private SingleLocationRequest locationProviderRequest;
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest currentPositionRequest;

    /**
     * Gate for applyMotionState: it stays false until startTracking runs, so motion changes
     * requested earlier are dropped.
     */
    private Boolean enabled     = false;

    // Set once the service has been destroyed.
    private Boolean destroyed   = false;

    /**
     * Three states: null means unknown. startTracking and a failed motion-change request reset it
     * to null, so the next applyMotionState call counts as a change.
     */
    private Boolean isMoving                    = null;
    /**
     * Tracks whether startForeground is in effect, so onConfigChange only starts or stops the
     * notification when the setting really differs.
     */
    private Boolean foregroundActive            = false;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Android can call this many times for one instance. Each call refreshes the shared
     * BackgroundGeolocation, registers on the bus at most once, and starts tracking now or waits
     * for Play services.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;

        // The system passes a null intent when it restarts a sticky service, so a fresh intent
        // with a boolean extra is built in its place.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decryptPrimary(Constants.decryptFallback("")), true);
        }
        geolocation = BackgroundGeolocation.getInstance(this.getApplicationContext(), intent);

        // If Settings reports the activity is not loaded, the service stops itself and returns
        // START_NOT_STICKY, so the system will not restart it.
        if (!Settings.activityIsLoaded(this.getApplicationContext())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback(""))));

        this.startIntent    = intent;
        this.startId        = startId;

        // EventBus throws if a subscriber is registered twice. Checking isRegistered inside a lock
        // on the default bus covers repeated start commands.
        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }

        // The warning is shown as a toast only when debug mode is also on.
        if (Settings.hasWarning()) {
            if (Settings.getDebug()) {
                CharSequence message = Constants.decryptPrimary(Constants.decryptFallback(""));
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                TSLog.logger.warn(TSLog.warn(message.toString()));
            }
        }

        // When connected, tracking starts at once. When still connecting, only a log line is
        // written and onGooglePlayServicesConnected starts tracking later. When neither, nothing
        // starts here.
        GoogleApiClient googleApiClient = this.geolocation.getGoogleApiClient();
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decryptPrimary(Constants.decryptFallback(""))));
        }
        // With stop-on-terminate set, the system is told not to recreate the service after killing
        // it.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * POSTING runs this on the thread that posted the connection event. It is the deferred path
     * into startTracking.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent e) {
        TSLog.logger.info(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback(""))));
        startTracking();
    }

    /**
     * Order matters: enabled must be true before setMotionState, or applyMotionState returns
     * early. isMoving is reset to null so the saved state always counts as a change, which fetches
     * a motion-change position and sets up the heartbeat.
     */
    private void startTracking() {
        Settings.setEnabled(true);

        this.started        = true;
        this.enabled        = true;
        this.isMoving       = null;

        this.geolocation.getGeofenceManager().start();

        this.geolocation.requestActivityUpdates();
        setMotionState(Settings.getIsMoving());

        // Example: 30 minutes gives a deadline of now plus 1,800,000 ms, which
        // onActivityRecognitionResult compares with each result's time. A value of zero or less
        // leaves any earlier deadline as it is.
        int elapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (elapsedMinutes > 0) {
            stopAfterTime = new Date(System.currentTimeMillis() + (elapsedMinutes * 60 * 1000));
        }

        EventBus.getDefault().post(new StartedEvent());
    }

    /**
     * Promotes the service to the foreground with an ongoing notification built from the Settings
     * title, text, icon and color. Tapping the notification opens the app's launch activity.
     */
    @TargetApi(21)
    private void startForegroundNotification() {
        TSLog.logger.info(TSLog.ok(Constants.decryptPrimary(Constants.decryptFallback(""))));

        foregroundActive = true;

        Context context     = getApplicationContext();
        PackageManager pm   = getPackageManager();
        ApplicationInfo ai  = context.getApplicationInfo();

        // Build the notification.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for request code 0 and replaces its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Title.
        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the application label.
        if (title.isEmpty()) {
            title = context.getString(ai.labelRes);
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(notificationIconId());

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Color is
        // applied only on Lollipop and later.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // Keep the notification ongoing and non-clearable.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The notification id is the latest startId, so a later start command can promote the
        // service again under a different id.
        startForeground(startId, notification);
    }
    /**
     * Passing true to stopForeground also removes the notification.
     */
    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants.decryptPrimary(Constants.decryptFallback(""))));
        foregroundActive = false;
        stopForeground(true);
    }

    /**
     * NotificationCompat.Builder.build() is used from Jelly Bean on, and the older
     * getNotification() below that.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    /**
     * getIdentifier is called with a null type, so the configured name must include the type, for
     * example "drawable/ic_stat". It returns 0 when nothing matches, and the app icon is used
     * instead.
     */
    private int notificationIconId() {
        Context context = getApplicationContext();
        int iconId = 0;

        // Get notification-icon from options.
        String smallIcon = Settings.getNotificationIcon();
        if (!smallIcon.isEmpty()) {
            iconId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        if (iconId > 0) {
            return iconId;
        }
        return context.getApplicationInfo().icon;
    }


    /**
     * Sets an alarm which fires after the configured stopTimeout (in minutes).
     */
    private void startStopTimeout() {
        // Arms an exact alarm to LocationService and records when the stationary period began. The
        // motion state itself is not changed here.
        TSLog.logger.info(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback(""))));

        // Clear existing stopTimeout, if any
        cancelStopTimeout();

        // Cache the last good location.
        Location lastGoodLocation = geolocation.getLocationManager().getLastGoodLocation();
        // When the location manager has no good location, the field stays null, as
        // cancelStopTimeout left it.
        if (lastGoodLocation != null) {
            this.lastGoodLocation = lastGoodLocation;
        }

        BackgroundGeolocation.debugTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);

        // A nonzero stationarySince marks the timer as running, and onActivityRecognitionResult
        // checks it. Example: a stopTimeout of 5 puts the alarm at stationarySince plus 5 minutes.
        stationarySince = System.currentTimeMillis();
        Calendar now    = Calendar.getInstance();
        now.setTimeInMillis(stationarySince);
        now.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent alarmIntent = new Intent(this, LocationService.class);
        alarmIntent.setAction(Constants.decryptPrimary(Constants.decryptFallback("")));

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before
        // creating the new one.
        stopTimeoutIntent    = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));

        // setExactAndAllowWhileIdle still fires during Doze on Marshmallow and later. setExact is
        // needed from KitKat on, because set() became inexact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), stopTimeoutIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * The alarm is cancelled only when a timer was recorded. Both cached fields are always reset,
     * so calling this with nothing pending just zeroes them.
     */
    private void cancelStopTimeout() {
        if (stationarySince > 0 && stopTimeoutIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));
            am.cancel(stopTimeoutIntent);

            TSLog.logger.debug("");

            if (isMoving()) {
                BackgroundGeolocation.debugTone(ToneGenerator.TONE_SUP_PIP);
            }
        }
        lastGoodLocation = null;
        stationarySince = 0;
    }

    /**
     * The same component, action and request code are used each time, so the returned
     * PendingIntent matches the registered one and AlarmManager.cancel can remove it.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent heartbeatIntent = new Intent(getApplicationContext(), LocationService.class);
        heartbeatIntent.setAction(Constants.decryptPrimary(Constants.decryptFallback("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, heartbeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decryptPrimary(Constants.decryptFallback(""))));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));
        alarmManager.cancel(this.getHeartbeatIntent());
    }

    /**
     * Returns at once when the configured heartbeat interval is zero or less, whatever argument is
     * passed. Example: interval 60 fires first at now plus 60 s and then repeats every 60,000 ms.
     * setRepeating is inexact from KitKat on.
     */
    private void startHeartbeat(Integer interval) {
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        // Cancelling first keeps only one repeating heartbeat alarm registered.
        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(Constants.decryptPrimary(Constants.decryptFallback("")) + interval + Constants.decryptPrimary(Constants.decryptFallback(""))));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, interval);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (interval * 1000), getHeartbeatIntent());
    }

    /**
     * Runs on an EventBus background thread. Each block checks Settings.changed for one key and
     * then re-reads the related setting: foreground mode, the heartbeat interval (restarted only
     * while stationary), and the stop-after deadline.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent ev) {
        if (Settings.changed(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            boolean useForeground = Settings.getForegroundService();
            if (useForeground && !foregroundActive) {
                startForegroundNotification();
            } else if (!useForeground && foregroundActive) {
                stopForegroundNotification();
            }
        }

        if (Settings.changed(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            if (!Settings.getIsMoving()) {
                int interval = Settings.getHeartbeatInterval();
                if (interval > 0) {
                    this.startHeartbeat(interval);
                }
            }
        }
        if (Settings.changed(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            int elapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (elapsedMinutes > 0) {
                // The deadline is measured from now again, not from when tracking started.
                stopAfterTime = new Date(System.currentTimeMillis() + (elapsedMinutes * 60 * 1000));
            }
        }
    }

    /**
     * Synchronized with onActivityRecognitionResult, so the timer fields are not changed during a
     * decision. The fields are cleared by hand, then the stationary state is applied through the
     * normal path.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback(""))));

        AlarmManager am = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));
        am.cancel(stopTimeoutIntent);

        stopTimeoutIntent   = null;
        stationarySince     = 0L;
        lastGoodLocation    = null;
        setMotionState(false);
    }

    /**
     * stopSelf leads Android to call onDestroy, which releases the bus registration and the
     * alarms.
     */
    private void stopService() {
        stopSelf();
    }
    private void clearState() {

    }
    /**
     * An unknown (null) state is treated as stationary.
     */
    private boolean isMoving() {
        return isMoving != null ? isMoving : false;
    }

    /**
     * Clears state and asks for activity updates again.
     */
    private void onStartBundle(Bundle bundle) {
        TSLog.logger.info(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback(""))));

        clearState();

        geolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }
    private void onStopBundle(Bundle bundle) {
        TSLog.logger.info(TSLog.off(Constants.decryptPrimary(Constants.decryptFallback(""))));
        // Saves the stationary state before stopping, so the next start resumes as stationary.
        Settings.setIsMoving(false);
        stopService();
    }
    /**
     * Posts a headless-mode event bundle and stops tracking when the bundle is not enabled.
     */
    private void onHeadlessTask(Bundle bundle) {
        // Bundle.getBoolean returns false for a missing key, so a bundle without the flag leads to
        // the stop path.
        Boolean enabled = bundle.getBoolean(Constants.decryptPrimary(Constants.decryptFallback("")));
        Bundle event = new Bundle();
        event.putString(Constants.decryptPrimary(Constants.decryptFallback("")), Constants.decryptPrimary(Constants.decryptFallback("")));
        event.putBoolean(Constants.decryptPrimary(Constants.decryptFallback("")), enabled);
        event.putBoolean(Constants.decryptPrimary(Constants.decryptFallback("")), true);
        // Notify the EventBus
        EventBus.getDefault().post(event);

        // A disabled bundle saves the stationary state and stops the service through onStopBundle.
        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants.decryptPrimary(Constants.decryptFallback("")) + bundle));
            onStopBundle(bundle);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decryptPrimary(Constants.decryptFallback("")) + bundle));
        }
    }

    /**
     * Default thread mode, so it runs on the posting thread. Only a provider becoming available
     * acts: it replaces any pending provider-change position request.
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isEnabled()) {
            TSLocationManager locationManager = this.geolocation.getLocationManager();
            // Cancel any current provider-request.
            if (this.locationProviderRequest != null) {
                locationManager.cancelRequest(this.locationProviderRequest);
            }
            this.locationProviderRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);

            // Manage motion-change when location service becomes available.
            if (this.isMoving == null) {
                // isMoving is still null if tracking started before a provider was available or a
                // motion-change request failed. The saved state is then applied again.
                setMotionState(Settings.getIsMoving());
            }
        }
    }

    /**
     * Runs on a background thread and is synchronized with the other state changers. Example:
     * while moving, a result outside the trigger list with stopTimeout 5 arms the timer and
     * returns. Later non-trigger results return early while it runs. A trigger result cancels the
     * timer, and since the state would not change, nothing else happens.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onActivityRecognitionResult(ActivityRecognitionResult result) {
        if (!Settings.isValid()) { return; }

        DetectedActivity activity   = result.getMostProbableActivity();
        String activityName         = SettingsUtils.lookupValue(activity.getType());
        int confidence              = activity.getConfidence();
        TSLog.logger.debug(activityName + Constants.decryptPrimary(Constants.decryptFallback("")) + confidence + Constants.decryptPrimary(Constants.decryptFallback("")));

        // If stopAfterElapsedMinutes has elapsed, stop.
        if ((stopAfterTime != null) && (new Date(result.getTime()).after(stopAfterTime))) {
            TSLog.logger.debug(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback(""))));
            this.stopAfterTime = null;
            stopService();
            return;
        }
        // If Main Activity is not active, and we've been asked to stopOnTerminate, stop.
        if (!this.geolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopService();
            return;
        }

        boolean isMoving = isMoving();
        // Whether the detected activity is one of the trigger-activities.
        boolean isCurrentActivity   = Settings.getTriggerActivities().contains(activity.getType());
        // A state change is wanted only when the detected activity disagrees with the current
        // state. Agreeing results are not determinate and cannot change the state.
        boolean toggleMotionOn      = (isMoving == false && isCurrentActivity == true);
        boolean toggleMotionOff     = (isMoving == true && isCurrentActivity == false);
        boolean isDeterminateState  = toggleMotionOn || toggleMotionOff;

        // If we're disableStopDetection, abort if stop-event detected.
        if (Settings.getDisableStopDetection() && toggleMotionOff) {
            return;
        }
        long stopTimeout = Settings.getStopTimeout();
        // Transitioning to stopped state and stopTimeout -> start timer for stopTimeout
        if (toggleMotionOff && (stopTimeout > 0) && stationarySince == 0) {
            TSLog.logger.info(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback("")) + stopTimeout + Constants.decryptPrimary(Constants.decryptFallback(""))));
            startStopTimeout();
            return;
        }

        // Not a trigger-activity while the stop-timeout is running: keep waiting.
        if (!isCurrentActivity && (stationarySince > 0)) {
            long millis     = System.currentTimeMillis() - stationarySince;
            // Didn't reach the stopTimeout threshold yet.
            long minutes    = TimeUnit.MILLISECONDS.toMinutes(millis);

            TSLog.logger.debug(TSLog.info(Constants.decryptPrimary(Constants.decryptFallback("")) + stopTimeout + Constants.decryptPrimary(Constants.decryptFallback("")) + minutes));
            return;
        }
        // Cancel any pending stop-timeout.
        cancelStopTimeout();

        // Example: with a minimum confidence of 75, a determinate result with confidence 60 is
        // ignored. The pending timer has still been cancelled above.
        if (isDeterminateState && confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
            setMotionState(isCurrentActivity);
        }
    }

    private void setMotionState(Boolean moving) {
        applyMotionState(moving, null);
    }
    /**
     * Synchronized so motion changes from activity results, timeouts and change-pace tasks run one
     * at a time. task, when given, receives the outcome of whichever position request is issued.
     */
    private synchronized void applyMotionState(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        if (!enabled) {
            return;
        }
        if (!Settings.isValid()) {
            return;
        }

        TSLog.logger.info(TSLog.notice(Constants.decryptPrimary(Constants.decryptFallback("")) + this.isMoving + Constants.decryptPrimary(Constants.decryptFallback("")) + moving));

        TSLocationManager locationManager = this.geolocation.getLocationManager();
        // Cancel any pending motion-change and current-position requests.
        if (this.motionChangeRequest != null) {
            locationManager.cancelRequest(this.motionChangeRequest);
        }
        if (this.currentPositionRequest != null) {
            locationManager.cancelRequest(this.currentPositionRequest);
        }

        // Motion-state unchanged: just fetch the current position.
        if (moving == this.isMoving) {
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new CurrentPositionCallback(task));
            return;
        }

        // Updates for the old mode stop before the new mode is set up. Any stop-timeout is dropped
        // because the state is now decided.
        locationManager.stopUpdatingLocation();
        cancelStopTimeout();
        // While moving, no heartbeat is needed. Going stationary starts the repeating heartbeat if
        // an interval is configured.
        if (moving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        // The state is set and saved before the position request, so a failing request can reset
        // it to null afterwards.
        this.isMoving = moving;
        Settings.setIsMoving(moving);

        TSCallback cb = new MotionChangeCallback(task);
        // Fetch the motion-change position.
        motionChangeRequest = locationManager.getMotionChangePosition(cb);
    }

    // Callback for the motion-change position request; clears the motion-state on error.
    private class MotionChangeCallback implements TSCallback {

        private BackgroundGeolocation.ChangePaceTask task;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object location) {
            if (this.task != null) {
                task.getCallback().success(location);
            }
        }
        @Override
        public void error(Object payload) {
            // Resetting to null makes the next applyMotionState call count as a change again, so
            // the motion-change fetch is retried.
            isMoving = null;
            if (this.task != null) {
                task.getCallback().error(payload);
            }
        }
    }

    /**
     * Forwards a plain current-position result to the task's callback without touching the motion
     * state.
     */
    private class CurrentPositionCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public CurrentPositionCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object location) {
            if (this.task != null) {
                task.getCallback().success(location);
            }
        }
        @Override
        public void error(Object payload) {
            if (this.task != null) {
                task.getCallback().error(payload);
            }
        }
    }

    /**
     * Runs on a background thread. If tracking is not enabled or Settings is not valid,
     * applyMotionState returns early and the task's callback is never called.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        applyMotionState(task.isMoving(), task);
    }

    /**
     * Returning null makes the service start-only: clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels both alarms when the activity is destroyed, but keeps the service running and
     * registered.
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback(""))));
        cancelStopTimeout();
        cancelHeartbeat();
    }
    @Override
    public void onDestroy() {
        if (Settings.isValid()) {
            TSLog.logger.debug(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback(""))));
        }
        // handler is cleared only when it was set, removing all its pending callbacks and
        // messages.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Unregisters from the bus before geolocation is set to null, so no new events reach handlers
     * that use it. Cancelling the alarms here keeps them from firing into a service that is gone.
     */
    private void releaseResources() {
        instance                = null;
        this.destroyed          = true;

        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
        geolocation.onDestroyService();
        this.cancelStopTimeout();
        this.cancelHeartbeat();
        this.geolocation     = null;
    }
}
