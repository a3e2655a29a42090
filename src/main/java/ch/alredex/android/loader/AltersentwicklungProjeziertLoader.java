/*
 * Loads the projected Altersentwicklung data in the background and wraps it in an
 * AsyncTaskLoaderResult with the same nested map type as AltersentwicklungLoader. Because the
 * loader takes no parameters, every run asks DataManager for the same projection. A caught checked
 * exception is returned as the error with null data.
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
 * Loads the projected AltersentwicklungDaten
 */
public class AltersentwicklungProjeziertLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> {

    public AltersentwicklungProjeziertLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Starting always triggers a fresh request; nothing from an earlier run is reused here.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> loadInBackground() {
        try {
            Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungData = DataManager.getInstance().getAltersentwicklungProjeziert();
            return new AsyncTaskLoaderResult<>(altersentwicklungData, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
