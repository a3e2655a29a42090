/*
 * Fetches a document file by id and file extension through DataManager on a background thread and
 * returns the File in an AsyncTaskLoaderResult. Each start forces a new fetch. Checked failures
 * from DataManager are caught and returned as the error, with null data.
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
 * Loads a document from ELO by its id and file extension
 */
public class EloDocumentLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<File>> {

    private final String fileExtension;
    private final String id;

    /**
     * The constructor takes the extension before the id, but getEloDocument expects the id first.
     * loadInBackground swaps them back, so keep both orders in mind when changing either
     * signature.
     */
    public EloDocumentLoader(@NonNull Context context, String fileExtension, String id) {
        super(context);
        this.fileExtension = fileExtension;
        this.id = id;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<File> loadInBackground() {
        try {
            File document = DataManager.getInstance().getEloDocument(id, fileExtension);
            return new AsyncTaskLoaderResult<>(document, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
