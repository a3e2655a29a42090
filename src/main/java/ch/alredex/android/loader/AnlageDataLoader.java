/*
 * Fetches AnlageData on a background thread through DataManager and returns it inside an
 * AsyncTaskLoaderResult. Each start forces a new fetch. If DataManager throws one of its four
 * checked exceptions, the result holds that exception and null data instead.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

/**
 * Loads the AnlageData
 */
public class AnlageDataLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<AnlageData>> {

    public AnlageDataLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<AnlageData> loadInBackground() {
        try {
            AnlageData anlageData = DataManager.getInstance().getAnlageData();
            return new AsyncTaskLoaderResult<>(anlageData, null);
        } catch (IOException | AuthentificationException | GeneralException | MaintenanceException e) {
            // Failures are returned, not thrown, so the caller's onLoadFinished receives them.
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
