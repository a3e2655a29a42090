/*
 * Fetches TermsOfUseVerifyData through DataManager on a background thread. It returns an
 * AsyncTaskLoaderResult holding either that data or the exception that stopped the fetch.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.TermsOfUseVerifyData;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

public class TermsOfUseVerifyLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<TermsOfUseVerifyData>> {
    public TermsOfUseVerifyLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A load runs on every start, so returning to a started loader fetches the data again
        // rather than reusing the last answer.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<TermsOfUseVerifyData> loadInBackground() {
        TermsOfUseVerifyData result;
        try {
            result = DataManager.getInstance().getTermsOfUseVerify();
            return new AsyncTaskLoaderResult<>(result, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
