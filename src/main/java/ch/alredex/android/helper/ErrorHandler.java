/*
 * Turns exceptions from data calls into UI reactions and picks a connectivity-based error message.
 */
package ch.alredex.android.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.MaintenanceException;

public class ErrorHandler {

    /**
     * Returns false once it has reacted itself, and true to leave the exception to the caller;
     * with a null activity nothing is done and the result is true, even for authentication or
     * maintenance failures.
     */
    public static boolean handleException(FragmentActivity activity, Exception exception) {
        if(exception instanceof AuthentificationException && activity != null) {
            // logout only if Activity exists, and once: a later failed call finds the state cleared
            if (AppAuth.getInstance().getAuthState() != null) {
                AppAuth.getInstance().logout(activity, AppAuth.getInstance().getAuthState().getAccessToken(), AppAuth.getInstance().getAuthState().getIdToken());
            }
            return false;
        } else if(exception instanceof MaintenanceException && activity != null) {
            // Maintenance also ends the session, but only this branch shows a message dialog; its
            // tag lets the fragment manager find that dialog.
            if (AppAuth.getInstance().getAuthState() != null) {
                AppAuth.getInstance().logout(activity, AppAuth.getInstance().getAuthState().getAccessToken(), AppAuth.getInstance().getAuthState().getIdToken());
            }
            MessageAlertDialogFragment.showMessageFragment(activity.getString(R.string.warning), activity.getString(R.string.maintenance_message), activity.getString(R.string.ok), "MAINTENANCE_MESSAGE_TAG", activity.getSupportFragmentManager(), true);
            return false;
        }

        return true;
    }

    /**
     * Picks the message by connectivity; "connecting" counts as online. Without a context the
     * connection can't be checked, and the general message is given.
     */
    public static String getErrorText(Context context) {
        ConnectivityManager connectivityManager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();

        // Trace: with a context but getActiveNetworkInfo returning null, isOnline is false and the
        // no_internet string is returned.
        boolean isOnline = context == null || (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if(isOnline) {
            if(context != null) {
                return context.getString(R.string.general_error);
            } else {
                // Without a Context no string resources can be loaded, so the German fallback text
                // is a literal.
                return "Es ist ein Fehler aufgetreten";
            }
        } else {
            if(context != null) {
                return context.getString(R.string.no_internet);
            } else {
                return "Es besteht keine Verbindung zum Internet.";
            }
        }
    }
}
