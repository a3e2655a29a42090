package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;

/**
 * Asks the server to send the e-mail verification mail for the selected plan.
 */
public class SendEmailVerificationLoader extends AsyncTaskLoader<Boolean> {
    public SendEmailVerificationLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return DataManager.getInstance().sendEmailVerification();
    }
}
