/*
 * Shows one article or glossary entry: the TITLE extra goes to the action bar and the HTML_STRING
 * extra is rendered in a WebView. FLAG_SECURE keeps the window content out of screenshots and off
 * non-secure displays. The WebView is paused and resumed together with the activity.
 */
package ch.alredex.android.phone.thementools;

import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.alredex.android.R;
import ch.alredex.android.helper.OAuthWebViewClient;

import java.nio.charset.StandardCharsets;

public class ToolsThemenDetailActivity extends AppCompatActivity {

    public static final String TITLE = "title";
    public static final String HTML_STRING = "htmlString";
    private WebView themenWebView;
    /**
     * Defaults to empty, so a missing extra renders a blank page rather than failing on null.
     */
    private String htmlString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_themen_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE));
        }

        themenWebView = findViewById(R.id.themen_webview);
        if (getIntent().getStringExtra(HTML_STRING) != null) {
            htmlString = getIntent().getStringExtra(HTML_STRING);
        }

        themenWebView.setWebViewClient(new OAuthWebViewClient(getApplicationContext()));
        themenWebView.setWebChromeClient(new WebChromeClient());
        // The HTML is passed as base64 data with UTF-8 declared, not loaded from a URL, so "%" and
        // "#" in the text are not read as URL escapes or a fragment.
        themenWebView.loadData(Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, which returns to the list that started this screen.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's processing while the activity is not in the foreground; onResume
        // restarts it.
        themenWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        themenWebView.onResume();
    }
}
