// Stand-in for Google Play services' ActivityRecognitionResult, carried in an Intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable here so it can travel in an Intent extra, whereas the real class is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;
    private final long time;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : probableActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public long getTime() {
        return time;
    }
}
