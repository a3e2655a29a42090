package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;

/**
 * Sends the e-mail address given at construction as the new address; the Boolean result comes
 * straight from the data manager.
 */
public class EmailChangeLoader extends AsyncTaskLoader<Boolean> {
    private final String email;

    public EmailChangeLoader(Context context, String email) {
        super(context);
        this.email = email;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return DataManager.getInstance().sendEmailChange(email);
    }
}
