/*
 * Base screen that shows one route of the web app in a WebView once the access token is fresh.
 * Subclasses supply the title, analytics event, route path and an optional JavaScript snippet. On
 * start it refreshes the token, loads the web app URL plus path with a bearer header and logs the
 * event, once per activity instance. The nested client keeps navigation inside the web app and
 * closes the screen on the back callback or the login page. It hands other links to external apps,
 * runs the snippet at each page start and hides the spinner when loading ends or fails.
 */
package ch.alredex.android.helper

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import ch.alredex.android.R
import ch.alredex.android.appauth.AppAuth
import ch.alredex.android.data.DataManager

abstract class WebViewActivity : AppCompatActivity() {
    @get:StringRes
    abstract val titleId: Int
    abstract val event: AnalyticsEvent
    abstract val startupScript: String?
    abstract val path: String

    private lateinit var progressBar: ProgressBar
    /**
     * Set only after a successful load, so coming back from the background neither reloads nor
     * logs again. A failed refresh leaves it false.
     */
    private var urlLoaded = false

    protected lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setTitle(getString(titleId).toUpperCase())

        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)
        // The client keeps this activity so it can finish it, read its startup script and hide its
        // progress bar.
        webView.webViewClient = DPKWebViewClient(this)
        webView.settings.javaScriptEnabled = true
        // Appends a marker to the default user agent string, which goes with every request the
        // WebView makes.
        webView.settings.userAgentString = "${webView.settings.userAgentString} dpk-android-app"
    }

    override fun onStart() {
        super.onStart()

        if (!urlLoaded) {
            // The callback gets either an exception or the tokens. On an exception the user is
            // logged out and no page is loaded.
            AppAuth.getInstance().withRefreshedAuthToken { accessToken, idToken, authException ->
                if (authException != null) {
                    Log.e("DataManager", "Logout due to invalid token", authException)
                    AppAuth.getInstance().logout(this, accessToken, idToken)
                } else {
                    val url = DataManager.getInstance().webAppUrl + path
                    // Headers passed to loadUrl go only with this first request, not with later
                    // navigations made by the page.
                    val httpHeaders = mapOf("Auth-Token" to "Bearer $accessToken")
                    webView.loadUrl(url, httpHeaders)

                    AnalyticsLogger.logEvent(event)

                    urlLoaded = true
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.web_view_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_close) {
            // Close runs the same confirmation as the back button.
            onBackPressed()
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every back press, from the hardware key or the close menu item, asks first. Only the
     * positive button runs the default back handling. The dialog uses the rente-oder-kapital
     * cancel texts for every subclass.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle(R.string.tools_rente_oder_kapital_cancel_title)
            .setMessage(R.string.tools_rente_oder_kapital_cancel_text)
            .setNegativeButton(R.string.cancel) { _,_-> }
            .setPositiveButton(R.string.close) { _,_ -> super.onBackPressed() }
            .create()
            .show()
    }

    companion object {
        const val DPKUrlScheme = "dpk-web-view"
    }

    class DPKWebViewClient(val webViewActivity: WebViewActivity): WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request falls through to false, so the WebView handles it itself.
            request?.let {
                val requestUrl = request.url.toString()
                val loginUrl = DataManager.getInstance().loginUrl
                val webAppUrl = DataManager.getInstance().webAppUrl

                // Checked first, because this custom-scheme URL would otherwise fail the web app
                // prefix test and be sent to an external app.
                if (request.url.scheme == DPKUrlScheme && request.url.host == "navigation" && request.url.path == "/back") {
                    // Handle back navigation requested by the web-app
                    webViewActivity.finish()
                    return true // do not load back url into web-view
                }

                // A plain prefix match on the full URL string. Since it runs before the web app
                // test, a login URL that also starts with the web app URL still closes the screen.
                if (requestUrl.startsWith(loginUrl)) {
                    // login page requested, close the web view
                    webViewActivity.finish()
                    return true // do not load into webview
                }

                // Anything not starting with the web app URL, including other hosts and other
                // schemes, is handed to an ACTION_VIEW intent.
                if (!requestUrl.startsWith(webAppUrl)) {
                    // this is an external link, open in separate app
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    try {
                        webViewActivity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // no installed app opens this link: it stays unopened
                    }
                    return true // do not load into webview
                }
            }
            return false // do NOT override url loading
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Runs on every page start, so each loaded page gets the snippet again. A null script
            // skips this.
            webViewActivity.startupScript?.let { script ->
                view?.evaluateJavascript(script, null)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Nothing here makes the spinner visible again, so later navigations show no progress.
            webViewActivity.progressBar.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // The request-based overload also fires for failed subresources, so any such error
            // hides the spinner even while the main page is still loading.
            webViewActivity.progressBar.visibility = View.GONE
        }
    }
}
