/*
 * Loads the glossary entries in the background from DataManager.getGlossaries and wraps the list
 * in an AsyncTaskLoaderResult. Starting the loader always forces a new load. I/O, authentication,
 * maintenance and general failures are returned as the error, with null data, so consumers check
 * the error before reading the list.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Glossar;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.List;

/**
 * Loads the available Glossary entries
 */
public class GlossaryLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<List<Glossar>>> {
    public GlossaryLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<List<Glossar>> loadInBackground() {
        try {
            List<Glossar> glossaries = DataManager.getInstance().getGlossaries();
            return new AsyncTaskLoaderResult<>(glossaries, null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
