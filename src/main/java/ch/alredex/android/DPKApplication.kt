/*
 * Sets up process-wide services when the app process starts: crash reporting is switched on, then
 * analytics, user storage and the data manager are each created from the application context.
 */
package ch.alredex.android

import android.app.Application
import ch.alredex.android.data.DataManager
import ch.alredex.android.helper.AnalyticsLogger
import ch.alredex.android.helper.UserStorage
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DPKApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        AnalyticsLogger.createInstance(this)
        UserStorage.createInstance(this)
        DataManager.initializeDataManager(this)
    }
}
