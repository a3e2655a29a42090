/*
 * Shows an HTML string in a full-screen alert dialog that wraps a WebView and has a single close
 * button. showWebViewDialogFragment builds the fragment, stores the HTML and title in fields and
 * shows it under the given tag. onCreateDialog reads those fields, or the values from
 * onSaveInstanceState when the system recreates the dialog, and loads the HTML into the WebView.
 */
package ch.alredex.android.tablet.toolsthemen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;
import ch.alredex.android.helper.OAuthWebViewClient;

import java.nio.charset.StandardCharsets;

public class WebViewDialogFragment extends DialogFragment {

    private String htmlString;
    private String title;

    /**
     * Values are held in fields; onSaveInstanceState keeps them for a dialog the system recreates.
     */
    public static void showWebViewDialogFragment(String htmlString, String title, String tag, FragmentManager supportFragmentManager) {
        WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
        webViewDialogFragment.setHtmlString(htmlString);
        webViewDialogFragment.setTitle(title);
        webViewDialogFragment.show(supportFragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment comes from the no-argument constructor with null fields, so in that
        // case the saved bundle is the only source of the content.
        if (savedInstanceState != null) {
            htmlString = savedInstanceState.getString("htmlString");
            title = savedInstanceState.getString("title");
        }
        // The title may be empty, as the article list passes "" for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullscreenDialog);

        builder.setTitle(title);

        final WebView webView = new WebView(getActivity());
        // Navigation inside the article goes through OAuthWebViewClient instead of the default
        // handling.
        webView.setWebViewClient(new OAuthWebViewClient(getContext()));
        webView.setWebChromeClient(new WebChromeClient());
        // loadData gets the HTML base64-encoded, so '#' and '%' in it stay text, and no base URL,
        // so relative links in the article cannot resolve.
        webView.loadData(Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(webView);

        builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pause the web view, then close dialog
                webView.onPause();
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog, or a recreated dialog opens with
        // no content.
        outState.putString("htmlString", htmlString);
        outState.putString("title", title);
    }

    private void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    private void setTitle(String title) {
        this.title = title;
    }
}
