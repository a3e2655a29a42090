/*
 * Fetches the available Documents in the background from DataManager and wraps them in an
 * AsyncTaskLoaderResult. Starting the loader always forces a fresh fetch. I/O, authentication,
 * maintenance and general failures are caught and returned as the error, with null data.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Documents;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

/**
 * Loads the available documents
 */
public class DocumentsLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Documents>> {

    public DocumentsLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Documents> loadInBackground() {
        try {
            Documents documents = DataManager.getInstance().getDocuments();
            return new AsyncTaskLoaderResult<>(documents, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            // Returning the exception keeps the loader from failing and lets the UI decide how to
            // react.
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
