/*
 * Loads the nested konto map on a background thread through the DataManager singleton and wraps it
 * in an AsyncTaskLoaderResult. The caller receives one object holding either the data or the
 * caught exception, instead of a thrown error.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Konto;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.Map;

public class KontoDataLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> {
    public KontoDataLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a new fetch, since this loader keeps no earlier result to hand back.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Map<String, Map<String, Konto>>> loadInBackground() {
        Map<String, Map<String, Konto>> kontoData;
        try {
            kontoData = DataManager.getInstance().getKontoData();
            return new AsyncTaskLoaderResult<>(kontoData, null);
        } catch (GeneralException | MaintenanceException | IOException | AuthentificationException e) {
            // If any of the four listed exceptions is thrown, the data slot is left null and the
            // exception is carried instead.
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
