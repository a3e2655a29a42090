// Stand-in for Firebase Crashlytics (Google's crash reporting service, which can't be had here):
// it keeps the collection switch and writes log lines and exceptions to the Android log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String message) {
        if (enabled) Log.i("Crashlytics", message);
    }

    public void recordException(Throwable throwable) {
        if (enabled) Log.w("Crashlytics", throwable);
    }
}
