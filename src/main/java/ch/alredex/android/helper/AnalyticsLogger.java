/*
 * Static front for one FirebaseAnalytics instance, whose logging is gated by a flag kept in
 * UserStorage.
 */
package ch.alredex.android.helper;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private static AnalyticsLogger instance;

    private FirebaseAnalytics mFirebaseAnalytics;

    private AnalyticsLogger(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Must run before setAnalyticsEnabled, which dereferences instance without a check; a repeat
     * call replaces the instance.
     */
    public static void createInstance(Context context) {
        instance = new AnalyticsLogger(context);
    }

    /**
     * Silently drops the event, which is sent without parameters, when no instance exists yet or
     * the stored flag is off.
     */
    public static void logEvent(AnalyticsEvent analyticsEvent) {
        if(instance != null && areAnalyticsEnabled()) {
            instance.mFirebaseAnalytics.logEvent(analyticsEvent.getName(), null);
        }
    }

    public static boolean areAnalyticsEnabled()  {
        return UserStorage.getInstance().areAnalyticsEnabled();
    }

    public static void setAnalyticsEnabled(boolean analyticsEnabled) {
        UserStorage.getInstance().setAnalyticsEnabled(analyticsEnabled);
        instance.mFirebaseAnalytics.setAnalyticsCollectionEnabled(analyticsEnabled);

    }
}
