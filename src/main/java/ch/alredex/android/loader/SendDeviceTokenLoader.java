/*
 * Sends the given device token through DataManager on a background thread and delivers its Boolean
 * reply as is, without an AsyncTaskLoaderResult wrapper.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;

public class SendDeviceTokenLoader extends AsyncTaskLoader<Boolean> {
    private final String deviceToken;

    public SendDeviceTokenLoader(Context context, String deviceToken) {
        super(context);
        this.deviceToken = deviceToken;
    }

    @Override
    protected void onStartLoading() {
        // A restart sends the same token again.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return DataManager.getInstance().sendDeviceToken(deviceToken);
    }
}
