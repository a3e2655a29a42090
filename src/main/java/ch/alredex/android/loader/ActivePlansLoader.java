/*
 * Fetches the active plans on a background thread through the DataManager singleton and hands the
 * outcome to the loader framework as an AsyncTaskLoaderResult. On success the result carries the
 * plans and a null error. Any of the four checked exceptions is caught and returned as the error
 * with null data, so callers must check the error rather than catch.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Plan;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.List;

/**
 * Loads all the active plans
 */
public class ActivePlansLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<List<Plan>>> {

    /**
     * Passed unchanged to getActivePlans on each load.
     */
    private boolean clearCache;

    public ActivePlansLoader(@NonNull Context context, boolean clearCache) {
        super(context);
        this.clearCache = clearCache;
    }

    @Override
    protected void onStartLoading() {
        // Forcing a load on each start means a fresh fetch runs every time the loader starts. No
        // earlier result is delivered instead.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<List<Plan>> loadInBackground() {
        try {
            List<Plan> plans = DataManager.getInstance().getActivePlans(clearCache);
            return new AsyncTaskLoaderResult<>(plans, null);
        } catch (IOException | AuthentificationException | GeneralException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
