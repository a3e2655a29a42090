/*
 * Robolectric tests of session behaviour: the welcome poster and video, logout from the profile or
 * the tablet menu, and logout after the API answers 401 or 503. They also cover push messages that
 * broadcast a badge count and post a notification, and device tokens reaching the fake server.
 * Each test builds its own AppHost, and most log in through logIn, which also finishes the login
 * screen's lifecycle. The helpers share the application's Robolectric shadows:
 * installBadgingLauncher registers a receiver for BADGE, lastBadge reads the broadcasts sent, and
 * notifications reads the notification manager. assertLoggedOut checks the screen, AppAuth,
 * UserStorage and the server's rejection of the old access token together.
 */
package ch.alredex.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.VideoView;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.MessagingService;
import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.login.LoginActivity;
import ch.alredex.android.phone.profil.ProfilPhoneActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** Jobs 8-11: welcome video, logout, push message, device token (and ErrorHandler's logout). */
@RunWith(AppHost.Runner.class)
public class SessionJobsTest {

    /**
     * Action of the badge broadcast; installBadgingLauncher registers a receiver filtering on it,
     * and lastBadge expects it on the last broadcast.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void welcomePosterAndVideo() {
        AppHost host = new AppHost();
        Activity login = host.launch();
        ImageView poster = login.findViewById(R.id.login_video_image);
        // The poster loads asynchronously, so the wait is for a BitmapDrawable, and its 640 width
        // identifies the server's image.
        host.runUntil("poster", () -> poster.getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth()); // the server's poster

        // Play swaps the poster for the video, whose path is the server base plus
        // "/media/welcome_", the language and ".mp4"; for a language "de" that is base +
        // "/media/welcome_de.mp4".
        login.findViewById(R.id.login_video_play_button).performClick();
        VideoView video = login.findViewById(R.id.login_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, poster.getVisibility());
        assertEquals(host.server.base + "/media/welcome_" + DataManager.getInstance().getLanguage() + ".mp4",
                shadowOf(video).getVideoPath());
    }

    @Test
    public void logOutFromProfile() {
        AppHost host = new AppHost();
        MainActivity main = logIn(host);
        // Captured before logout so assertLoggedOut can prove the server no longer accepts this
        // token.
        String token = AppAuth.getInstance().getAuthState().getAccessToken();
        select(main, R.id.menu_profil);
        host.runUntil("profile", () -> host.current(ProfilPhoneActivity.class) != null);
        host.current(ProfilPhoneActivity.class).findViewById(R.id.profil_logout).performClick();
        assertLoggedOut(host, token);
    }

    /**
     * On a tablet the dashboard's own options menu carries the logout item.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void logOutFromDashboardMenuOnTablet() {
        AppHost host = new AppHost();
        MainActivity main = logIn(host);
        String token = AppAuth.getInstance().getAuthState().getAccessToken();
        select(main, R.id.menu_logout);
        assertLoggedOut(host, token);
    }

    @Test
    public void sessionEndedOnServerLogsOut() {
        AppHost host = new AppHost();
        MainActivity main = logIn(host);
        String token = AppAuth.getInstance().getAuthState().getAccessToken();
        // Moving to the benefits tab and back makes the dashboard ask the API again, which then
        // hits the 401.
        host.server.endAllSessions(); // the API now answers 401
        main.findViewById(R.id.navigation_leistungen_phone).performClick();
        main.findViewById(R.id.navigation_dashboard_phone).performClick();
        assertLoggedOut(host, token);
    }

    @Test
    public void maintenanceLogsOutAndShowsMessage() {
        AppHost host = new AppHost();
        MainActivity main = logIn(host);
        // Same round trip, but a 503 must end on the login screen with the maintenance dialog, the
        // try-again button visible and AppAuth no longer authorized.
        host.server.maintenance = true; // the API now answers 503
        main.findViewById(R.id.navigation_leistungen_phone).performClick();
        main.findViewById(R.id.navigation_dashboard_phone).performClick();
        host.runUntil("maintenance message on the login screen", () -> host.top() instanceof LoginActivity
                && AppHost.shown((LoginActivity) host.top(), "MAINTENANCE_MESSAGE_TAG") != null);
        LoginActivity login = (LoginActivity) host.top();
        assertTrue(AppHost.texts(AppHost.shown(login, "MAINTENANCE_MESSAGE_TAG").getDialog().getWindow()
                .getDecorView()).contains(login.getString(R.string.maintenance_message)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_tryAgain).getVisibility());
        assertFalse(AppAuth.getInstance().isAuthorized());
    }

    @Test
    public void pushMessageSetsBadgeAndNotificationOpensLogin() throws Exception {
        AppHost host = new AppHost();
        // The receiver must exist before the message arrives so that the badge broadcast has a
        // target.
        installBadgingLauncher();
        // unreadDocuCount 3 should become badge_count 3 naming LoginActivity, and the title and
        // body become the notification's title and text.
        messagingService().onMessageReceived(new RemoteMessage.Builder("app")
                .addData("unreadDocuCount", "3").addData("title", "Neues Dokument")
                .addData("body", "Ihr Vorsorgeausweis 2026 ist da.").build());

        Intent badge = lastBadge();
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(LoginActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        Notification notification = onlyNotification();
        assertEquals("Neues Dokument", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ihr Vorsorgeausweis 2026 ist da.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Firing the notification's pending intent must end on a login screen whose login button
        // is visible.
        notification.contentIntent.send();
        host.runUntil("login screen", () -> host.current(LoginActivity.class) != null
                && host.current(LoginActivity.class).findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pushMessageWithoutCountClearsBadgeAndEmptyOneIsIgnored() {
        new AppHost();
        installBadgingLauncher();
        MessagingService service = messagingService();
        // A message without data sends no broadcast and posts no notification.
        service.onMessageReceived(new RemoteMessage.Builder("app").build());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Without unreadDocuCount the badge is set to 0, not left unchanged; the -1 default shows
        // the extra is really present.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Hinweis")
                .addData("body", "Neue Informationen").build());
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        assertEquals("Hinweis", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deviceTokenSentFromMainScreen() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        // The token Firebase reports must reach the server under anna once the main screen is up.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        host.runUntil("device token on the server", () -> tokens(host).contains(token));
    }

    @Test
    public void newTokenSentOnlyWhenAuthorized() {
        AppHost host = new AppHost();
        MessagingService service = messagingService();
        // Tokens given before launch and on the logged-out login screen must never reach the
        // server. They are checked only after "refreshed" has arrived, so both had the chance to
        // be sent first.
        service.onNewToken("before-start"); // no AppAuth yet
        Activity login = host.launch();
        host.runUntil("login button", () -> login.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        service.onNewToken("logged-out");

        host.logIn("anna", "Anna-2026");
        service.onNewToken("refreshed");
        host.runUntil("refreshed token on the server", () -> tokens(host).contains("refreshed"));
        assertFalse(tokens(host).contains("before-start"));
        assertFalse(tokens(host).contains("logged-out"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Logs anna in and ends the finished login screen's lifecycle as Android does (the host
     * leaves finished activities resumed, and the login screen's onPause tells AppAuth it is gone).
     */
    static MainActivity logIn(AppHost host) {
        MainActivity main = host.logIn("anna", "Anna-2026");
        // Each finished but not yet destroyed activity goes through pause, stop and destroy in
        // that order, so onPause code runs as on a device.
        for (ActivityController<? extends Activity> c : host.controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        return main;
    }

    /** Opens the activity's options menu as a user would and taps the item. */
    static void select(Activity activity, int itemId) {
        // onPreparePanel runs after onCreatePanelMenu so that visibility set while preparing
        // applies; the item must exist and be visible before it is selected.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertNotNull("menu item", menu.findItem(itemId));
        assertTrue("menu item visible", menu.findItem(itemId).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /** Back on the login screen with the state cleared, the server session and token ended. */
    private static void assertLoggedOut(AppHost host, String token) {
        // All three must hold at once: the login screen on top, a browser load of the end-session
        // URL, and the login button visible.
        host.runUntil("login screen after the end of the session", () -> host.top() instanceof LoginActivity
                && host.browserLoads.stream().anyMatch(u -> u.contains("/auth/connect/endsession"))
                && host.top().findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        assertFalse(AppAuth.getInstance().isAuthorized());
        assertNull(UserStorage.getInstance().getAuthState());
        try {
            // The old token, sent as "Bearer " + token in Auth-Token, must now get 401; an
            // IOException fails the test instead of passing silently.
            HttpURLConnection c = (HttpURLConnection) new URL(host.server.base + "/api/user/activePlans").openConnection();
            c.setRequestProperty("Auth-Token", "Bearer " + token);
            assertEquals("old token on the server", 401, c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The service the manifest names for Firebase's messaging events, as Firebase finds it. */
    private static MessagingService messagingService() {
        // Resolves the service declared for com.google.firebase.MESSAGING_EVENT in the app's own
        // package and creates it through Robolectric, so the test uses whatever class the manifest
        // names.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name;
        try {
            return (MessagingService) Robolectric.buildService(Class.forName(name)
                    .asSubclass(android.app.Service.class), event).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A home app whose launcher shows badges, as on a device. */
    private static void installBadgingLauncher() {
        ComponentName receiver = new ComponentName("org.example.launcher", "org.example.launcher.Badges");
        // Registers a receiver with a filter for BADGE in the shadow package manager, so a lookup
        // for BADGE receivers finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForReceiver(receiver, new IntentFilter(BADGE));
    }

    private static Intent lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertFalse("badge broadcast", sent.isEmpty());
        // Only the last broadcast is checked, so earlier broadcasts do not matter; it must carry
        // BADGE and the app's package name.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals(BADGE, badge.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), badge.getStringExtra("badge_count_package_name"));
        return badge;
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification onlyNotification() {
        // Exactly one notification must have been posted.
        assertEquals(1, notifications().getAllNotifications().size());
        return notifications().getAllNotifications().get(0);
    }

    private static List<String> tokens(AppHost host) {
        // getOrDefault yields an empty list when anna has no tokens, so contains returns false
        // rather than failing on null.
        return host.server.deviceTokens.getOrDefault("anna", List.of());
    }
}
