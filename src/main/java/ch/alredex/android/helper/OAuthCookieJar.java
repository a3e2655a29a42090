/*
 * Bridges OkHttp's cookie handling to the WebView CookieManager, so cookies from HTTP responses
 * and cookies set in a WebView share one store. Responses store each cookie under the request URL.
 * Requests rebuild cookie objects by splitting the header string the CookieManager returns for
 * that URL.
 */
package ch.alredex.android.helper;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class OAuthCookieJar implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();

        for (Cookie cookie : cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        CookieManager cookieManager = CookieManager.getInstance();
        List<Cookie> cookies = new ArrayList<>();

        String cookieHeader = cookieManager.getCookie(url.toString());
        if (cookieHeader != null) {
            // Example: "a=1; b=2" splits into "a=1" and " b=2", which are trimmed and parsed.
            // Attributes are not part of this string, so parse fills them in from the URL.
            for (String header : cookieHeader.split("[,;]")) {
                Cookie cookie = Cookie.parse(url, header.trim());
                // unparseable fragments yield null and must not reach OkHttp
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }

        return cookies;
    }

}
