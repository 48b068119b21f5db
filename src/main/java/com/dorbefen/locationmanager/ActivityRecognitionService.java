/*
 * Receives activity-recognition intents on the IntentService worker thread, reads the most
 * probable detected activity, and forwards the whole ActivityRecognitionResult to the default
 * EventBus only when that activity is one of six movement or stillness types. A subscriber method
 * logs a warning and stops the service when handed a NoSubscriberEvent, and a private helper maps
 * activity type codes to label strings.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {

    private static final String TAG = Constants.decryptPrimary(Constants.decryptFallback(""));

    /**
     * The string given to super names the worker thread on which IntentService runs
     * onHandleIntent.
     */
    public ActivityRecognitionService() {
        super(Constants.decryptPrimary(Constants.decryptFallback("")));
    }

    /**
     * EventBus posts a NoSubscriberEvent when an event found no subscriber; this handler then logs
     * and stops the service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptPrimary(Constants.decryptFallback(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            DetectedActivity activity = result.getMostProbableActivity();
            // Only the top activity decides: a result whose most probable type is TILTING, UNKNOWN
            // or anything unlisted posts nothing, even if WALKING ranks second.
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    EventBus.getDefault().post(result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each listed type code has its own case; any other code falls to the default label.
     */
    private String getActivityName(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.STILL:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.TILTING:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.WALKING:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            case DetectedActivity.RUNNING:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
            default:
                return Constants.decryptPrimary(Constants.decryptFallback(""));
        }
    }
}
