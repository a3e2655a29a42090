/*
 * Runs an OpenID Connect sign-in through the AppAuth library. A single shared instance holds the
 * current AuthState. That state is restored from UserStorage as JSON and saved back after every
 * change. createInstance must run before getInstance returns anything but null. Each later call
 * reloads the stored state. If no state is present, it reads an authorization response from the
 * given intent and exchanges the code for tokens. requestAuthorization starts the browser flow,
 * and withRefreshedAuthToken gives callers current tokens. register and logoutIDM open server
 * pages in a browser, while logout routes the user to LoginActivity.
 */
package ch.alredex.android.appauth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import ch.alredex.android.R;
import ch.alredex.android.helper.LogoutHelper;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.login.LoginActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;
import net.openid.appauth.internal.Logger;

import org.json.JSONException;

public class AppAuth {

    /**
     * The three placeholders are the loginUrl resource, the raw id token and the URL-encoded
     * logout redirect, in that order; logoutIDM fills them in.
     */
    private static final String OIDC_LOGOUT_URI = "%s/connect/endsession?id_token_hint=%s&post_logout_redirect_uri=%s";
    /**
     * The placeholder takes the app_redirect_scheme string resource, so the redirect uses the
     * app's own URI scheme.
     */
    private static final String OIDC_REDIRECT_LOGOUT_URI = "%s://oidlogoutcallback";

    /**
     * The placeholders are the loginUrl resource, OIDC_CLIENT_ID and the URL-encoded register
     * redirect.
     */
    private static final String OIDC_REGISTER_URI = "%s/activation/activateuser?client_id=%s&redirect_uri=%s";
    private static final String OIDC_REDIRECT_REGISTER_URI = "%s://oidregistercallback";

    /**
     * Unlike the logout and register redirects, this one is not URL-encoded, because it goes to
     * AuthorizationRequest.Builder as a Uri.
     */
    private static final String OIDC_REDIRECT_URI = "%s://oidc_callback";

    private static final String OIDC_CLIENT_ID = "B2CAppAndroid";

    /**
     * Space-separated scopes sent with the authorization request; in OpenID Connect,
     * offline_access asks for a refresh token.
     */
    private static final String OIDC_SCOPE="openid profile roles dpk_profile email access_token_roles offline_access";


    /**
     * Set only by the first createInstance call; later calls ignore their context argument.
     */
    private final Context context;
    private final AuthorizationService authService;
    /**
     * Null means nobody is signed in; updateAppAuth sets it and clearAppState nulls it.
     */
    private AuthState authState;

    private static AppAuth instance;

    /**
     * Boxed flag that logout reads to tell a first call from a repeated one; it is reset only
     * through setLoginIsShowing.
     */
    private Boolean loginIsShowing;

    /**
     * Saved by the first logout call so that a repeated call can end the session with these
     * tokens.
     */
    private String lastAccessToken;

    private String lastIdToken;

    public interface AuthentificationFinishedCallback{
        void onAuthentificationFinished();
    }

    /**
     * Fired at most once, after a token exchange, and then nulled.
     */
    private AuthentificationFinishedCallback finishedCallback;

    private AppAuth(Intent intent, Context context, AuthentificationFinishedCallback finishedCallback) {
        this.context = context;
        authService = new AuthorizationService(context);
        updateAppAuth(intent, finishedCallback);
    }

    /**
     * The first call constructs the instance; later calls keep the existing context and
     * AuthorizationService and only rerun updateAppAuth with the new intent and callback.
     */
    public static void createInstance(Intent intent, Context context, AuthentificationFinishedCallback finishedCallback){
        if(instance == null){
            instance = new AppAuth(intent, context, finishedCallback);
        }else{
            instance.updateAppAuth(intent, finishedCallback);
        }
    }

    public static AppAuth getInstance() {
        return instance;
    }

    /**
     * Stored state takes precedence over the intent. Example: the stored state is present but not
     * authorized, so it is cleared, and only then is the intent parsed.
     */
    private void updateAppAuth(Intent intent, AuthentificationFinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;

        // When storage holds nothing, or its JSON fails to parse, the field keeps whatever value
        // it already had.
        if ((UserStorage.getInstance().getAuthState() != null)) {
            try {
                authState = AuthState.jsonDeserialize(UserStorage.getInstance().getAuthState());
                if (!isAuthorized()) {
                    clearAppState();
                }
            } catch (JSONException exception) {
                /* do nothing
                    try to update intent anyway. 
                 */
            }
        }
        // The intent is read only when no state exists, so a returning intent cannot overwrite a
        // live session.
        if (intent != null && this.authState == null) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException error = AuthorizationException.fromIntent(intent);
            // An error-only result is also saved; it is not authorized, so the next updateAppAuth
            // clears it.
            if (response != null || error != null) {
                authState = new AuthState(response, error);
                UserStorage.getInstance().storeAuthState(authState.jsonSerializeString());
            }
            // Only a successful response triggers the code exchange; on an error, finishedCallback
            // is never called.
            if (response != null) {
                performTokenRequest(response.createTokenExchangeRequest());
            }
        }
    }

    /**
     * The discovery document is fetched asynchronously; if the fetch fails, nothing is launched
     * and no callback fires.
     */
    public void requestAuthorization(){
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback =
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    public void onFetchConfigurationCompleted(
                            AuthorizationServiceConfiguration serviceConfiguration,
                            AuthorizationException ex) {
                        if (ex == null) {
                            authorize(serviceConfiguration);
                        }
                    }
                };
        AuthorizationServiceConfiguration.fetchFromUrl(
                Uri.parse(context.getString(R.string.loginUrl)
                        +"/.well-known/openid-configuration"),
                retrieveCallback);
    }

    /**
     * performActionWithFreshTokens refreshes the tokens if needed. The tokens captured beforehand
     * are used to log changes and as fallbacks.
     */
    public void withRefreshedAuthToken(AuthState.AuthStateAction callback) {
        if (this.authState != null) {
            final String currentAccessToken = authState.getAccessToken();
            final String currentIdToken = authState.getIdToken();
            this.authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
                @Override
                public void execute(@Nullable String accessToken, @Nullable String idToken,
                                    @Nullable AuthorizationException ex) {
                    // The state may have been cleared while the refresh ran, for example by
                    // logout.
                    if (authState != null) {
                        // now compare old and new access-token...
                        try {
                            if (currentAccessToken != null && !currentAccessToken.equals(authState.getAccessToken())) {
                                Log.e("DataManager","Received new Access Token");
                            }
                            if (currentIdToken != null && !currentIdToken.equals(authState.getIdToken())) {
                                Log.e("DataManager","Received new ID Token");
                            }
                        } catch (NullPointerException npe) {
                            FirebaseCrashlytics.getInstance().log("Nullpointer in comparing Tokens");
                        }
                        // Saving after each refresh keeps a new token or a rotated refresh token
                        // across restarts.
                        UserStorage.getInstance().storeAuthState(authState.jsonSerializeString());
                    }
                    // Example: the refresh fails and returns a null accessToken with ex set. The
                    // caller then receives the previously captured access token together with ex.
                    callback.execute(accessToken == null ? currentAccessToken : accessToken, idToken == null ? currentIdToken : idToken, ex);
                }
            });
        } else { // no auth state
            // Without a state, the callback runs synchronously with null tokens and an exception
            // whose type and code are 0.
            callback.execute(null, null, new AuthorizationException(0, 0, "", "", null, null));
        }
    }

    /**
     * Performs an authorization flow, by creating a request, finding a browser that support Custom
     * Tabs and using the agent to perform the authorization flow in a custom tab.
     */
    private void authorize(AuthorizationServiceConfiguration serviceConfig) {

        // The "code" response type selects the authorization-code flow; its result arrives through
        // the PendingIntent below.
        AuthorizationRequest request =
                new AuthorizationRequest.Builder(
                        serviceConfig, OIDC_CLIENT_ID, "code",
                        Uri.parse(String.format(Locale.getDefault(), OIDC_REDIRECT_URI, context.getString(R.string.app_redirect_scheme)))).setScope(OIDC_SCOPE).build();

        PendingIntent pendingIntent = createPostAuthorizationIntent(context, request);
        authService.performAuthorizationRequest(request, pendingIntent);
    }

    private void performTokenRequest(TokenRequest request) {
        authService.performTokenRequest(
                request,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(
                            TokenResponse response, AuthorizationException ex) {

                        // The state is updated before the callback, so the callback can already
                        // read the new tokens.
                        receivedTokenResponse(response, ex);
                        // notify the caller regardless of an error
                        if(finishedCallback != null){
                            finishedCallback.onAuthentificationFinished();
                            // Nulling the callback stops a later exchange from firing it a second
                            // time.
                            finishedCallback = null;
                        }

                    }
                });
    }

    /**
     * authState may have been cleared while the exchange ran, for example by a logout or a later
     * createInstance: then the response is dropped.
     */
    private void receivedTokenResponse(TokenResponse response, AuthorizationException ex) {
        if (authState != null) {
            authState.update(response, ex);
            UserStorage.getInstance().storeAuthState(authState.jsonSerializeString());
        }
    }

    public AuthState getAuthState() {
        return this.authState;
    }

    /**
     * Targets the calling context's own class. The request hash serves as the request code, so
     * different requests get separate PendingIntents. FLAG_MUTABLE lets extras be filled in when
     * the intent is sent.
     */
    private PendingIntent createPostAuthorizationIntent(@NonNull Context context,
                                                        @NonNull AuthorizationRequest request) {
        Intent intent = new Intent(context, context.getClass());

        return PendingIntent.getActivity(context, request.hashCode(), intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Opens the activation page directly in a browser; unlike authorize, nothing here receives or
     * parses a response.
     */
    public void register() {
        Uri registerUri = null;
        try {
            String encodedRedirectUri = URLEncoder.encode(String.format(Locale.getDefault(), OIDC_REDIRECT_REGISTER_URI, context.getString(R.string.app_redirect_scheme)), "UTF-8");
            registerUri = Uri.parse(String.format(Locale.getDefault(), OIDC_REGISTER_URI, context.getString(R.string.loginUrl), OIDC_CLIENT_ID, encodedRedirectUri));
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Error encoding redirect URI");
        }

        BrowserDescriptor browserDescriptor = BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);

        final Intent intent;
        // A browser that supports Custom Tabs gets a tab intent; any other browser gets a plain
        // ACTION_VIEW intent.
        if (browserDescriptor.useCustomTab) {
            CustomTabsIntent.Builder builder = new CustomTabManager(context).createTabBuilder();
            final CustomTabsIntent customTabsIntent = builder.build();
            intent = customTabsIntent.intent;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }

        // Pinning the package sends the intent to the selected browser and not to a chooser.
        intent.setPackage(browserDescriptor.packageName);
        intent.setData(registerUri);
        intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);

        Logger.debug("Using %s as browser for auth, custom tab = %s", intent.getPackage(), Boolean.toString(browserDescriptor.useCustomTab));
        intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);

        context.startActivity(intent);
    }

    /**
     * Sends the id token as id_token_hint to the end-session endpoint, then returns to the logout
     * redirect scheme.
     */
    public void logoutIDM(String idToken) {
        Uri logoutUri = null;
        try {
            String encodedRedirectUri = URLEncoder.encode(String.format(Locale.getDefault(), OIDC_REDIRECT_LOGOUT_URI, context.getString(R.string.app_redirect_scheme)), "UTF-8");
            logoutUri = Uri.parse(String.format(Locale.getDefault(), OIDC_LOGOUT_URI,context.getString(R.string.loginUrl), idToken, encodedRedirectUri));
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Error encoding redirect URI");
        }

        BrowserDescriptor browserDescriptor = BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);

        // Clears only the app's WebView cookie store; the null callback means no completion
        // notice.
        CookieManager.getInstance().removeAllCookies(null);
        final Intent intent;
        if (browserDescriptor.useCustomTab) {
            CustomTabsIntent.Builder builder = new CustomTabManager(context).createTabBuilder();
            final CustomTabsIntent customTabsIntent = builder.build();
            intent = customTabsIntent.intent;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setPackage(browserDescriptor.packageName);
        intent.setData(logoutUri);
        Logger.debug("Using %s as browser for auth, custom tab = %s", intent.getPackage(), Boolean.toString(browserDescriptor.useCustomTab));
        intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);

        context.startActivity(intent);
    }

    /**
     * True only when a state exists and AppAuth reports it as authorized.
     */
    public boolean isAuthorized() {
        return (authState != null && authState.isAuthorized());
    }

    /**
     * The first call saves the tokens, sets the flag and restarts the UI at LoginActivity with a
     * LOGOUT extra. A call made while the flag is set ends the session in the background and
     * clears the state.
     */
    public void logout(Context context, String accessToken, String idToken) {
        if(!loginIsShowing) {
            lastAccessToken = accessToken;
            lastIdToken = idToken;
            loginIsShowing = true;
            Intent intentLogin = new Intent(context, LoginActivity.class);
            intentLogin.putExtra("LOGOUT", true);
            // NEW_TASK allows a start from a non-Activity context, and CLEAR_TASK removes every
            // existing activity in the task.
            intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intentLogin);
            if (context instanceof Activity) {
                ActivityCompat.finishAffinity((Activity) context);
            }
        } else {
            // Passes the tokens saved by the first call, not this call's arguments, with the id
            // token first.
            new LogoutHelper().execute(AppAuth.getInstance().getLastIdToken(), AppAuth.getInstance().getLastAccessToken());
            clearAppState();
            Log.i("logout", "already showing login screen. ");
        }

    }


    public void setLoginIsShowing(Boolean loginIsShowing) {
        this.loginIsShowing = loginIsShowing;
    }

    public String getLastAccessToken() {
        return lastAccessToken;
    }

    public String getLastIdToken() {
        return lastIdToken;
    }

    /**
     * Storing null as well means the next updateAppAuth finds nothing to restore.
     */
    public void clearAppState(){
        authState = null;
        UserStorage.getInstance().storeAuthState(null);
    }


}
