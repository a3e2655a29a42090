/*
 * Sends the Einkaufsrechner post data to DataManager.getSteuerersparnis on a background thread and
 * wraps the returned Double in an AsyncTaskLoaderResult. Each start forces a new request. I/O,
 * authentication, maintenance and general failures are returned as the error, with null data.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.EinkaufsrechnerPostData;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

/**
 * Loads Steuerersparnis ( EinkaufsrechnerPost )
 */
public class EinkaufsrechnerSteuerersparnisLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Double>> {
    /**
     * Held by reference, not copied, so any change the caller makes to this object before the
     * background run is what getSteuerersparnis receives.
     */
    private final EinkaufsrechnerPostData einkaufsrechnerPostData;

    public EinkaufsrechnerSteuerersparnisLoader(@NonNull Context context, EinkaufsrechnerPostData einkaufsrechnerPostData) {
        super(context);
        this.einkaufsrechnerPostData = einkaufsrechnerPostData;
    }

    @Override
    protected void onStartLoading() {
        // Without forceLoad here, starting the loader would never call loadInBackground.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Double> loadInBackground() {
        try {
            Double steuerersparnis = DataManager.getInstance().getSteuerersparnis(einkaufsrechnerPostData);
            return new AsyncTaskLoaderResult<>(steuerersparnis, null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
