/*
 * Loads Altersentwicklung data for one interest rate in the background through
 * DataManager.getAltersentwicklung and wraps it in an AsyncTaskLoaderResult. The map is nested,
 * keyed first by a Double and then by an Integer, as DataManager builds it. I/O, authentication,
 * maintenance and general failures become the result's error, with null data.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.Map;

/**
 * Loads AltersentwicklungDaten
 */
public class AltersentwicklungLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> {
    private final double zins;
    /**
     * Forwarded unchanged as the second argument of getAltersentwicklung.
     */
    private final boolean cached;

    public AltersentwicklungLoader(@NonNull Context context, double zins, boolean cached) {
        super(context);
        this.zins = zins;
        this.cached = cached;
    }

    @Override
    protected void onStartLoading() {
        // Each start forces a new background run instead of delivering a previous result.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> loadInBackground() {
        try {
            Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungData = DataManager.getInstance().getAltersentwicklung(zins, cached);
            return new AsyncTaskLoaderResult<>(altersentwicklungData, null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
