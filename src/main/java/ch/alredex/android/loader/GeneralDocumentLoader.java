/*
 * Downloads a document by its file path through DataManager.downloadGeneralDocument on a
 * background thread and wraps the resulting File in an AsyncTaskLoaderResult. Each start forces a
 * new download. I/O, authentication, general and maintenance exceptions become the result's error,
 * with null data.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a general document by its file path
 */
public class GeneralDocumentLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<File>> {

    /**
     * Passed unchanged to downloadGeneralDocument on every load.
     */
    private final String filePath;

    public GeneralDocumentLoader(@NonNull Context context, String filePath) {
        super(context);
        this.filePath = filePath;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<File> loadInBackground() {
        try {
            File document = DataManager.getInstance().downloadGeneralDocument(filePath);
            return new AsyncTaskLoaderResult<>(document, null);
        } catch (IOException | AuthentificationException | GeneralException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
