package ch.alredex.android.login;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the text of the server's status.json; null when the server can't be reached or answers
 * with an error, e.g. 503 during maintenance.
 */
public class StatusLoader extends AsyncTaskLoader<String> {
    public StatusLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        final Request request = new Request.Builder()
                .url(getContext().getString(R.string.serverAddress) + "status.json")
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
