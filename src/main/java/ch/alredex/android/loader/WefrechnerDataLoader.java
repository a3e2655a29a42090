/*
 * Asks DataManager.getWefData for a Double, given an int einkaufsBetrag that is fixed at
 * construction. The work runs on a background thread, and the value or the caught exception is
 * wrapped in an AsyncTaskLoaderResult.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

public class WefrechnerDataLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Double>> {
    /**
     * Kept as an int and fixed for the loader's life, so a different amount needs a new loader
     * instance.
     */
    private final int einkaufsBetrag;

    public WefrechnerDataLoader(Context context, int einkaufsBetrag) {
        super(context);
        this.einkaufsBetrag = einkaufsBetrag;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Double> loadInBackground() {
        Double rawWefData;
        try {
            rawWefData = DataManager.getInstance().getWefData(einkaufsBetrag);
            return new AsyncTaskLoaderResult<>(rawWefData,null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
