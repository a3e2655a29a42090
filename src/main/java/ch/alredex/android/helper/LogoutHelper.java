package ch.alredex.android.helper;

import android.os.AsyncTask;

import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;

/**
 * Logout from Gateway and IDM
 *
 */
public class LogoutHelper extends AsyncTask<String, Void, Boolean> {

    /**
     * Kept so onPostExecute can pass it to the IDM logout.
     */
    private String idToken;

    /**
     * Expects tokens[0] = id token and tokens[1] = auth token; fewer than two values throws.
     */
    @Override
    protected Boolean doInBackground(String... tokens) {
        idToken = tokens[0];
        String authToken= tokens[1];
        return DataManager.getInstance().logout(idToken, authToken);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result isn't so important here, we are logging out anyway
        AppAuth.getInstance().logoutIDM(idToken);
    }
}
