/*
 * Asks DataManager for the Einkaufsrechner value belonging to one whole-number Einkaufsbetrag and
 * delivers it as an AsyncTaskLoaderResult holding a Double. Each start forces a new background
 * run. Checked failures come back as the error with null data.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

/**
 * Loads the Einkaufsrechner data for the given Einkaufsbetrag
 */
public class EinkaufsrechnerDataLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Double>> {
    /**
     * Fixed per loader, so calculating for another amount needs a new loader instance.
     */
    private final int einkaufsBetrag;

    public EinkaufsrechnerDataLoader(@NonNull Context context, int einkaufsBetrag) {
        super(context);
        this.einkaufsBetrag = einkaufsBetrag;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Double> loadInBackground() {
        try {
            // The Double from DataManager is passed on unchanged, including a null one.
            Double maxEinkauf = DataManager.getInstance().getEinkaufsData(einkaufsBetrag);
            return new AsyncTaskLoaderResult<>(maxEinkauf, null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
