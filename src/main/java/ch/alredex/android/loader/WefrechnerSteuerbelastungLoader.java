/*
 * Sends a WefPostData object to DataManager.getWefSteuerbelastung on a background thread and wraps
 * the Double reply or the caught exception in an AsyncTaskLoaderResult. It follows the same
 * pattern as the getWefData loader but takes a whole post object instead of one amount.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.WefPostData;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

public class WefrechnerSteuerbelastungLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Double>> {
    /**
     * Held by reference, so any change made to this object before a load starts is what gets sent.
     */
    private final WefPostData wefPostData;

    public WefrechnerSteuerbelastungLoader(Context context, WefPostData wefPostData) {
        super(context);
        this.wefPostData = wefPostData;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Double> loadInBackground() {
        Double rawWefData;
        try {
            rawWefData = DataManager.getInstance().getWefSteuerbelastung(wefPostData);
            return new AsyncTaskLoaderResult<>(rawWefData,null);
        } catch (IOException | AuthentificationException | MaintenanceException | GeneralException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
