/*
 * Posts acceptance through DataManager.postTermsOfUseAccept for the given id on a background
 * thread, and wraps the Boolean reply or the caught exception in an AsyncTaskLoaderResult.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;

public class TermsOfUseAcceptLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Boolean>> {
    private final String id;

    public TermsOfUseAcceptLoader(Context context, String id) {
        super(context);
        this.id = id;
    }

    @Override
    protected void onStartLoading() {
        // Each start posts the acceptance again.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Boolean> loadInBackground() {
        try {
            Boolean result;
            result = DataManager.getInstance().postTermsOfUseAccept(id);
            return new AsyncTaskLoaderResult<>(result, null);
        } catch (GeneralException | AuthentificationException | IOException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
