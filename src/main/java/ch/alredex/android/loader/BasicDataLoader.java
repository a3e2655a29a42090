/*
 * Loads BasicData on a background thread through DataManager and wraps it in an
 * AsyncTaskLoaderResult. The refresh flag is passed straight to getBasicData. Any of the four
 * checked exceptions is turned into the result's error with null data, and each start forces a new
 * load.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

/**
 * Loads BASIC Daten
 */
public class BasicDataLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<BasicData>> {

    /**
     * Fixed at construction, so a different refresh choice needs a new loader instance.
     */
    private final boolean refresh;

    public BasicDataLoader(@NonNull Context context, boolean refresh) {
        super(context);
        this.refresh = refresh;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<BasicData> loadInBackground() {
        try {
            BasicData basicData = DataManager.getInstance().getBasicData(refresh);
            return new AsyncTaskLoaderResult<>(basicData, null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
