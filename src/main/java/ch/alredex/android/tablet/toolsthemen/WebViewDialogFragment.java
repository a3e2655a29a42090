package ch.alredex.android.tablet.toolsthemen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;
import ch.alredex.android.helper.OAuthWebViewClient;

/**
 * Full-screen dialog that renders a given HTML string in a WebView with a close button.
 */
public class WebViewDialogFragment extends DialogFragment {

    private String htmlString;
    private String title;

    /**
     * Values are held only in fields, not in arguments, so after the dialog is recreated by the
     * system htmlString and title are null.
     */
    public static void showWebViewDialogFragment(String htmlString, String title, String tag, FragmentManager supportFragmentManager) {
        WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
        webViewDialogFragment.setHtmlString(htmlString);
        webViewDialogFragment.setTitle(title);
        webViewDialogFragment.show(supportFragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullscreenDialog);

        builder.setTitle(title);

        final WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new OAuthWebViewClient(getContext()));
        webView.setWebChromeClient(new WebChromeClient());
        // loadData gets the HTML as text and no base URL, so relative links in the article cannot
        // resolve.
        webView.loadData(htmlString, "text/html; charset=UTF-8", "utf-8");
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

    private void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    private void setTitle(String title) {
        this.title = title;
    }
}
