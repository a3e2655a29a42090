/*
 * Fetches Zinsdaten through DataManager.getZinswerte on a background thread. It delivers them
 * inside an AsyncTaskLoaderResult, with the exception in place of the data when the fetch fails
 * with one of the four listed types.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

public class ZinswerteLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Zinsdaten>> {
    public ZinswerteLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No earlier Zinsdaten are kept, so each start triggers a new fetch.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Zinsdaten> loadInBackground() {
        Zinsdaten zinsdaten;
        try {
            zinsdaten = DataManager.getInstance().getZinswerte();
            return new AsyncTaskLoaderResult<>(zinsdaten, null);
        } catch (IOException | AuthentificationException | GeneralException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
