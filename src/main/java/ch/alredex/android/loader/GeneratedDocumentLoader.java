/*
 * Requests a generated document for a url and a date through DataManager.getGeneratedDocument on a
 * background thread and wraps the File in an AsyncTaskLoaderResult. Each start forces a new
 * request. A caught checked exception is returned as the error, with null data.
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
import java.util.Date;

/**
 * Loads a generated document from the given url for the given date
 */
public class GeneratedDocumentLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<File>> {

    private String url;
    /**
     * Date is mutable and held by reference, so changing the caller's Date object after
     * construction changes what the next load sends.
     */
    private Date currentDate;

    public GeneratedDocumentLoader(@NonNull Context context, String url, Date currentDate) {
        super(context);
        this.url = url;
        this.currentDate = currentDate;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<File> loadInBackground() {
        try {
            File document = DataManager.getInstance().getGeneratedDocument(url, currentDate);
            return new AsyncTaskLoaderResult<>(document, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
