/*
 * Marks one document as read through DataManager on a background thread. The Boolean reply is
 * wrapped in an AsyncTaskLoaderResult whose error slot is always null.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;

public class SetDocumentAsReadLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<Boolean>> {
    /**
     * Set only in the constructor and read on each load.
     */
    private String docuIntlId;
    public SetDocumentAsReadLoader(Context context, String docuIntlId) {
        super(context);
        this.docuIntlId = docuIntlId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<Boolean> loadInBackground() {
        return new AsyncTaskLoaderResult<>(DataManager.getInstance().setDocumentAsRead(docuIntlId), null);
    }
}
