/*
 * Robolectric tests drive the app's login flow against a scripted server held by AppHost: the
 * status check at start, sign-in through a browser, plan choice, accepting or declining terms of
 * use, registration, and trying again after failures. Each test builds a fresh AppHost and edits
 * the server's JSON data (host.server.data) to set up its case. It then launches activities or
 * clicks views and waits with runUntil for a condition on views or on dialogs found by tag. Server
 * edits must come before the launch or click whose request should see them. The helpers at the end
 * read that JSON, find dialogs on the current LoginActivity, and take every live activity down so
 * a later launch starts from the stored session.
 */
package ch.alredex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Start, log in, plan choice, terms of use, registration and try again (jobs 1-7). */
@RunWith(AppHost.Runner.class)
public class LoginJobsTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void startChecksStatusAndOffersLoginAndRegister() {
        // With unchanged server data, started returns once the login button is visible, so
        // register must be visible too, try again hidden and no maintenance dialog shown.
        AppHost host = new AppHost();
        LoginActivity login = started(host);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_register).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_tryAgain).getVisibility());
        assertNull(AppHost.shown(login, "MAINTENANCE_MESSAGE_TAG"));
    }

    @Test
    public void logInLoadsTheBasicDataAndAStoredSessionSkipsTheBrowser() {
        AppHost host = new AppHost();
        // Raising acceptedTerms to 3 before login skips the terms alert: the accept test ends with
        // 3 in this record, and the decline test leaves it at 2.
        person(host, "beat").addProperty("acceptedTerms", 3);
        MainActivity main = host.logIn("beat", "Beat-2026");
        // The first browser load is the authorization request, which must carry the client id and
        // the URL-encoded redirect URI of the app.
        String authorize = host.browserLoads.get(0);
        assertTrue(authorize, authorize.startsWith(host.server.base + "/auth/connect/authorize?")
                && authorize.contains("client_id=B2CAppAndroid")
                && authorize.contains("redirect_uri=ch.alredex.android.prosperita%3A%2F%2Foidc_callback"));
        DataManager data = DataManager.getInstance();
        assertEquals("P-2001", data.getSelectedPlan().getOid());
        assertEquals("Beispiel", data.getBasicData().getName());
        // These values arrive after the main screen opens, so the test polls for them instead of
        // asserting at once.
        host.runUntil("3a maximum and pension ratio", () -> !data.getSaeule3aGuthabenForCurrentYear().isEmpty()
                && data.getRenteLohnRatio() > 0);

        // The count is taken before closing and relaunching; if it is unchanged afterwards, the
        // stored session was reused without a new authorization request in the browser.
        int loads = host.browserLoads.size();
        closeApp(host);
        host.launch();
        // A new MainActivity instance, different from the first, shows the relaunch reached the
        // main screen again.
        host.runUntil("main screen again", () -> host.current(MainActivity.class) != main);
        assertEquals(loads, host.browserLoads.size());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void logInOnTablet() {
        AppHost host = new AppHost();
        assertNotNull(host.logIn("anna", "Anna-2026"));
        // Under the sw600dp-land qualifier, the first launched activity (controller 0) requests
        // sensor landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                host.controllers.get(0).get().getRequestedOrientation());
    }

    @Test
    public void choosePlanAtLogin() {
        AppHost host = new AppHost();
        host.signIn("anna", "Anna-2026");
        // This user has more than one plan, so a selection dialog appears; the assertion checks
        // two plan names are offered and the third name in the list is not.
        host.runUntil("plan choice", () -> shown(host, "ACTIVE_PLAN_SELECTION") != null);
        DialogFragment choice = shown(host, "ACTIVE_PLAN_SELECTION");
        List<String> texts = texts(choice);
        assertTrue(texts.toString(), texts.contains("Basisplan Alredex AG") && texts.contains("Kaderplan Alredex AG")
                && !texts.contains("Freizügigkeit Muster Logistik AG"));
        // Picking index 1 must leave plan P-1002 selected once the main screen is up.
        AppHost.choose(choice, 1);
        host.runUntil("main screen", () -> host.current(MainActivity.class) != null);
        assertEquals("P-1002", DataManager.getInstance().getSelectedPlan().getOid());
    }

    @Test
    public void acceptNewTermsOfUse() {
        AppHost host = new AppHost();
        host.signIn("beat", "Beat-2026");
        // termsShown answers the alert with its positive button and waits until the PDF has
        // loaded, so the page count below is meaningful.
        TermsOfUseActivity terms = termsShown(host);
        assertTrue(((PDFView) terms.findViewById(R.id.pdfview)).getPageCount() > 0);
        terms.findViewById(R.id.accept_button).performClick();
        host.runUntil("main screen", () -> host.current(MainActivity.class) != null);
        // Accepting writes the new terms version (3) into the user's server record, up from 2.
        assertEquals(3, person(host, "beat").get("acceptedTerms").getAsInt());
    }

    @Test
    public void declineNewTermsOfUseLogsOut() {
        AppHost host = new AppHost();
        host.signIn("beat", "Beat-2026");
        termsShown(host).findViewById(R.id.decline_button).performClick();
        // Declining ends with an end-session page in the browser; afterwards the app is no longer
        // authorized, the record still holds 2 and no main screen exists.
        host.runUntil("logout in the browser", () -> host.browserLoads.stream().anyMatch(u -> u.contains("/connect/endsession")));
        assertFalse(AppAuth.getInstance().isAuthorized());
        assertEquals(2, person(host, "beat").get("acceptedTerms").getAsInt());
        assertNull(host.current(MainActivity.class));
    }

    @Test
    public void readAndSharePublicTermsBeforeLogin() throws Exception {
        AppHost host = new AppHost();
        started(host).findViewById(R.id.login_termsofusebutton).performClick();
        host.runUntil("terms document", () -> host.current(TermsOfUseActivity.class) != null
                && host.current(TermsOfUseActivity.class).findViewById(R.id.termsofuse_progress).getVisibility() == View.GONE);
        TermsOfUseActivity terms = host.current(TermsOfUseActivity.class);
        assertEquals(View.GONE, terms.findViewById(R.id.bottom_button_layout).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.termsofuse_error).getVisibility());
        assertTrue(((PDFView) terms.findViewById(R.id.pdfview)).getPageCount() > 0);

        // FileProvider keeps its roots statically, from an earlier test's cache dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Sharing starts a chooser that wraps an ACTION_SEND of the PDF as a content URI from the
        // app's provider authority.
        shadowOf(terms).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("ch.alredex.android.prosperita.my.package.name.provider", uri.getAuthority());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        AppHost host = new AppHost();
        started(host).findViewById(R.id.login_register).performClick();
        // The register button opens an external browser intent addressed to the AppHost.BROWSER
        // package rather than loading the page through the host.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppHost.BROWSER, browser.getPackage());
        String page = browser.getData().toString();
        assertTrue(page, page.startsWith(host.server.base + "/auth/activation/activateuser?client_id=B2CAppAndroid"));

        // the person fills in the registration form; the server sends the browser back to the app
        Uri back = Uri.parse(register(page, "svn=756.9876.5432.10&username=daniel&password=Daniel-2026"
                + "&client_id=B2CAppAndroid&redirect_uri=" + URLEncoder.encode(
                Uri.parse(page).getQueryParameter("redirect_uri"), "UTF-8")));
        // The server redirects the finished form to the app's registration callback, whose host
        // part is oidregistercallback.
        assertEquals("oidregistercallback", back.getHost());
        // Credentials are set before the callback so the login that follows in the browser uses
        // the account just registered.
        host.user = "daniel";
        host.password = "Daniel-2026";
        // A BROWSABLE VIEW intent is resolved through the package manager to the activity declared
        // for the callback URI, then made explicit so host.start can launch it; the assertion
        // shows that activity is LoginActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertTrue(host.start(view) instanceof LoginActivity);
        termsShown(host).findViewById(R.id.accept_button).performClick();
        host.runUntil("main screen", () -> host.current(MainActivity.class) != null);
        // The new account's basic data, not an existing user's, must be loaded.
        assertEquals("Demo", DataManager.getInstance().getBasicData().getName());
    }

    @Test
    public void tryAgainAfterMaintenance() {
        AppHost host = new AppHost();
        // The flag is set before launch so the first status request already gets the maintenance
        // answer.
        host.server.maintenance = true;
        LoginActivity login = started(host);
        DialogFragment message = AppHost.shown(login, "MAINTENANCE_MESSAGE_TAG");
        assertTrue(texts(message).contains(login.getString(R.string.maintenance_message)));
        // During maintenance login and register are INVISIBLE, unlike the GONE used when the
        // status disallows login.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_register).getVisibility());

        // The flag is cleared before try again, so the repeated status check succeeds; the dialog
        // is dismissed with its neutral button first.
        host.server.maintenance = false;
        AppHost.press(message, DialogInterface.BUTTON_NEUTRAL);
        login.findViewById(R.id.login_tryAgain).performClick();
        host.runUntil("login button", () -> host.current(LoginActivity.class).findViewById(R.id.login_button)
                .getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.current(LoginActivity.class).findViewById(R.id.login_register).getVisibility());
    }

    @Test
    public void tryAgainAfterFailedPlanLoadContinuesTheLogin() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        // this version may not log in anew, and the plans fail to load
        status(host).addProperty("allowLogin", false);
        JsonElement plans = person(host, "anna").remove("plans");
        closeApp(host);
        // The stored session lets the login go on despite allowLogin being false, so it fails at
        // the plan load and shows the account problem dialog.
        LoginActivity login = (LoginActivity) host.launch();
        host.runUntil("plan error", () -> AppHost.shown(login, "ACCOUNT_PROBLEM_MESSAGE_TAG") != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_tryAgain).getVisibility());

        person(host, "anna").add("plans", plans);
        AppHost.press(AppHost.shown(login, "ACCOUNT_PROBLEM_MESSAGE_TAG"), DialogInterface.BUTTON_NEUTRAL);
        login.findViewById(R.id.login_tryAgain).performClick();
        host.runUntil("plan choice", () -> AppHost.shown(login, "ACTIVE_PLAN_SELECTION") != null);
        AppHost.choose(AppHost.shown(login, "ACTIVE_PLAN_SELECTION"), 0);
        // isFinishing confirms the login screen closes itself once the main screen opens.
        host.runUntil("main screen", () -> login.isFinishing() && host.current(MainActivity.class) != null);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void statusMessageShowsAndAllowLoginFalseOffersOnlyTryAgain() {
        AppHost host = new AppHost();
        // Both status edits must precede started, which waits for the message dialog.
        status(host).addProperty("allowLogin", false);
        status(host).addProperty("message", "Bitte aktualisieren Sie die App.");
        LoginActivity login = started(host);
        assertTrue(texts(AppHost.shown(login, "MAINTENANCE_MESSAGE_TAG")).contains("Bitte aktualisieren Sie die App."));
        // When login is not allowed both buttons are GONE and only try again is offered.
        assertEquals(View.GONE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_register).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_tryAgain).getVisibility());
        // turned, the screen keeps the message and its button
        LoginActivity turned = host.recreate(login);
        for (Fragment dialog : turned.getSupportFragmentManager().getFragments()) {
            assertTrue(texts((DialogFragment) dialog).containsAll(List.of("Bitte aktualisieren Sie die App.", turned.getString(R.string.ok))));
        }
    }

    @Test
    public void tokenResponseAfterTheStateWasClearedFinishesTheLogin() {
        AppHost host = new AppHost();
        host.user = "anna";
        host.password = "Anna-2026";
        LoginActivity login = started(host);
        login.findViewById(R.id.login_button).performClick();
        // the browser hands back the code for the login screen
        long end = System.currentTimeMillis() + 60000;
        Intent answer;
        while ((answer = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) == null
                || AuthorizationResponse.fromIntent(answer) == null) {
            assertTrue(System.currentTimeMillis() < end);
            // handleNextIntent returns false when nothing is pending; idling the main looper then
            // lets queued work produce the next intent.
            if (!host.handleNextIntent()) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        // The peeked answer is consumed here so the host does not deliver it again; the test hands
        // it to AppAuth itself.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A one-element array lets the lambdas set the flag, since captured locals must be
        // effectively final.
        boolean[] finished = {false};
        AppAuth.createInstance(answer, login, () -> finished[0] = true); // the code is exchanged for tokens
        // a new login screen clears the state before the tokens arrive
        AppAuth.createInstance(null, login, () -> finished[0] = true);
        // Both callbacks set the same flag; the end state checks the cleared state was not
        // overwritten by the late tokens.
        host.runUntil("token exchange finished", () -> finished[0]);
        assertFalse(AppAuth.getInstance().isAuthorized());
    }

    @Test
    public void noActivePlanShowsAnError() {
        AppHost host = new AppHost();
        // This user has no active plan, so the login stops on the no-plan dialog and never reaches
        // the main screen.
        host.signIn("carla", "Carla-2026");
        host.runUntil("no plan message", () -> shown(host, "NO_PLAN_MESSAGE_TAG") != null);
        LoginActivity login = host.current(LoginActivity.class);
        assertTrue(texts(shown(host, "NO_PLAN_MESSAGE_TAG")).contains(login.getString(R.string.login_error_no_plan)));
        assertNull(host.current(MainActivity.class));
    }

    @Test
    public void tokenRefreshFailureAtLoginLogsOut() {
        AppHost host = new AppHost();
        // tokens this short-lived are refreshed before every request
        host.server.data.addProperty("tokenLifetimeSeconds", 30);
        person(host, "beat").addProperty("acceptedTerms", 3);
        host.logIn("beat", "Beat-2026");
        // Ending all server sessions makes the refresh forced by the short token lifetime fail on
        // the next launch.
        host.server.endAllSessions();
        closeApp(host);
        LoginActivity login = (LoginActivity) host.launch();
        host.runUntil("error message", () -> AppHost.shown(login, "TOU_CHECK_ERROR_MESSAGE_TAG") != null);
        assertFalse(AppAuth.getInstance().isAuthorized());
        // After the failure the stored auth state is removed, not just marked unauthorized.
        assertNull(AppAuth.getInstance().getAuthState());
    }

    // ------------------------------------------------------------------ helpers

    /** Launches the app and waits until the status answer shows on the login screen. */
    private static LoginActivity started(AppHost host) {
        // The first activity the launch brings up is the login screen.
        LoginActivity login = (LoginActivity) host.launch();
        // Either condition ends the wait, because under maintenance or a disallowed login the
        // button never becomes visible.
        host.runUntil("status", () -> login.findViewById(R.id.login_button).getVisibility() == View.VISIBLE
                || AppHost.shown(login, "MAINTENANCE_MESSAGE_TAG") != null);
        return login;
    }

    /** The user leaves the app; the stored session stays for the next start. */
    private static void closeApp(AppHost host) {
        // Only activities not yet destroyed are taken through pause, stop and destroy, keeping the
        // lifecycle in order.
        for (ActivityController<? extends Activity> controller : host.controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Answers the login's terms alert and waits until TermsOfUseActivity shows the document. */
    private static TermsOfUseActivity termsShown(AppHost host) {
        // The alert is answered with its positive button, which opens the terms document.
        host.runUntil("terms alert", () -> shown(host, "TOU_ALERT_MESSAGE_TAG") != null);
        AppHost.press(shown(host, "TOU_ALERT_MESSAGE_TAG"), DialogInterface.BUTTON_POSITIVE);
        host.runUntil("terms document", () -> host.current(TermsOfUseActivity.class) != null
                && host.current(TermsOfUseActivity.class).findViewById(R.id.termsofuse_progress).getVisibility() == View.GONE);
        TermsOfUseActivity terms = host.current(TermsOfUseActivity.class);
        // The accept button is visible only where the terms must be answered; the public view
        // before login hides the button bar.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.accept_button).getVisibility());
        return terms;
    }

    private static DialogFragment shown(AppHost host, String tag) {
        LoginActivity login = host.current(LoginActivity.class);
        // Returns null while no login screen is current, so runUntil conditions can poll before it
        // exists.
        return login == null ? null : AppHost.shown(login, tag);
    }

    private static List<String> texts(DialogFragment dialog) {
        // The dialog must already be created, since its window's view tree is read for texts.
        return AppHost.texts(dialog.getDialog().getWindow().getDecorView());
    }

    private static JsonObject person(AppHost host, String user) {
        for (JsonElement e : host.server.data.getAsJsonArray("persons")) {
            JsonElement name = e.getAsJsonObject().get("username");
            // Entries with a JSON null username are skipped; a missing user fails the test with
            // AssertionError naming it.
            if (!name.isJsonNull() && name.getAsString().equals(user)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(user);
    }

    private static JsonObject status(AppHost host) {
        // Edits go to the status entry keyed "1.72.0", which the tests show the app's status check
        // reads.
        return host.server.data.getAsJsonObject("status").getAsJsonObject("1.72.0");
    }

    /** Posts the registration form as the browser would; returns where the server sends it. */
    private static String register(String page, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's callback URI,
        // can be read directly.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
