package ch.alredex.android.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Links to the server load in the view with the Auth-Token header; all other links open in
 * another app.
 */
public class OAuthWebViewClient extends WebViewClient {
    private final Context context;

    public OAuthWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (DataManager.isServerUrl(context, url)) {
            final Map<String, String> headers = new HashMap<>();
            headers.put("Auth-Token", "Bearer " + AppAuth.getInstance().getAuthState().getAccessToken());
            view.loadUrl(url, headers);
        } else {
            // The context may be the application context, which needs a new task to start from.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }
}
