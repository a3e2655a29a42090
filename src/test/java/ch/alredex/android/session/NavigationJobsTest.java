/*
 * Robolectric tests that log anna in through AppHost and drive the main screen's bottom bar, once
 * in the default phone layout and once in the sw600dp-land tablet layout. Each tab press goes
 * through tap, which clears the log, clicks the tab and drains the main looper. It then checks the
 * pager page, the action-bar title and the messages logged under "Analytics". unreadBadge and info
 * wait through host.runUntil for results that arrive asynchronously. person edits the fake
 * server's JSON data so that a later dashboard load can be recognised, and SessionJobsTest.select
 * is reused to open the profile from the options menu.
 */
package ch.alredex.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.helper.NoSwipePager;
import ch.alredex.android.phone.profil.ProfilPhoneActivity;

import com.google.gson.JsonObject;
import com.roughike.bottombar.BottomBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 12: the bottom-bar navigation of the main screen, its badge, profile menu and info buttons. */
@RunWith(AppHost.Runner.class)
public class NavigationJobsTest {

    /**
     * The phone bar has five tabs, paged 0 to 4 as dashboard, benefits, investments, documents and
     * tools, and the dashboard page leaves the action-bar title empty.
     */
    @Test
    public void phoneBottomBarTitlesReloadBadgeProfileAndInfo() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        assertEquals(5, ((BottomBar) main.findViewById(R.id.navigation)).getChildCount());
        assertEquals("", title(main));
        unreadBadge(host, main, R.id.navigation_documents_phone);

        tap(main, R.id.navigation_leistungen_phone, 1, label(main, R.string.tab_leistungen), "benefits_display");
        tap(main, R.id.navigation_anlagen_phone, 2, label(main, R.string.tab_anlagen), "investment_display");
        tap(main, R.id.navigation_documents_phone, 3, label(main, R.string.tab_documents), "documents_display");
        tap(main, R.id.navigation_tools_themen_phone, 4, label(main, R.string.tab_tools_themen), "tools_display");
        // The edit happens while holding host.server's monitor; renaming Anna to Annina lets the
        // wait below prove that returning to the dashboard fetched fresh data from the server.
        synchronized (host.server) {
            person(host, "anna").getAsJsonObject("basicData").addProperty("vorname", "Annina");
        }
        tap(main, R.id.navigation_dashboard_phone, 0, "", "overview_display");
        host.runUntil("dashboard reloaded", () -> AppHost.texts(main.getWindow().getDecorView()).contains("Annina Muster"));

        // info clicks the view tagged "20" and expects a dialog shown under the same tag with the
        // info_20 text.
        info(host, main, "20", R.string.info_20);
        // turned, the info keeps its text
        MainActivity turned = host.recreate(main);
        assertTrue(AppHost.texts(AppHost.shown(turned, "20").getDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.info_20)));
        AppHost.press(AppHost.shown(turned, "20"), android.content.DialogInterface.BUTTON_NEUTRAL);
        // On the phone the profile is not a tab; the options-menu item opens a separate
        // ProfilPhoneActivity.
        SessionJobsTest.select(turned, R.id.menu_profil);
        host.runUntil("profile", () -> host.current(ProfilPhoneActivity.class) != null);
    }

    /**
     * The tablet bar has eight tabs, adding account, profile and glossary. The dashboard title
     * carries today's date, and the tools tab must log both "tools_display" and "topics_display".
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletBottomBarTitlesBadgeAndInfo() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        assertEquals(8, ((BottomBar) main.findViewById(R.id.navigation)).getChildCount());
        assertEquals(dashboardTitle(main), title(main));
        unreadBadge(host, main, R.id.navigation_documents);

        tap(main, R.id.navigation_konto, 2, label(main, R.string.tab_konto), "account_display");
        tap(main, R.id.navigation_anlagen, 3, label(main, R.string.tab_anlagen), "investment_display");
        tap(main, R.id.navigation_documents, 4, label(main, R.string.tab_documents), "documents_display");
        tap(main, R.id.navigation_tools_themen, 5, label(main, R.string.tab_tools_themen), "tools_display", "topics_display");
        tap(main, R.id.navigation_profil, 6, label(main, R.string.tab_profil), "profile_display");
        tap(main, R.id.navigation_glossary, 7, label(main, R.string.tab_glossary), "glossary_display");
        // The benefits page shows leistungenTitle rather than its tab label.
        tap(main, R.id.navigation_leistungen, 1, label(main, R.string.leistungenTitle), "benefits_display");
        tap(main, R.id.navigation_dashboard, 0, dashboardTitle(main), "overview_display");

        info(host, main, "21", R.string.info_21);
    }

    /**
     * Fills today's date, written as two-digit day, two-digit month and four-digit year joined by
     * dots, into the dashboardTitle format, then upper-cases the whole result.
     */
    private static String dashboardTitle(MainActivity main) {
        return String.format(main.getString(R.string.dashboardTitle),
                new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date())).toUpperCase();
    }

    /** Taps the tab: its page shows, the action bar shows the title, the analytics events go out. */
    private static void tap(MainActivity main, int tabId, int page, String title, String... events) {
        // Cleared first so that only this tap's events are checked; events logged by earlier taps
        // would otherwise satisfy the check.
        ShadowLog.clear();
        main.findViewById(tabId).performClick();
        // Runs the click's posted work, so the page switch and the title update have happened
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, ((NoSwipePager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(title, title(main));
        List<String> logged = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.toList());
        // Every listed event must appear in the log; other messages and their order are not
        // checked.
        for (String event : events) {
            assertTrue(event + " in " + logged, logged.contains(event));
        }
    }

    /**
     * The documents tab shows anna's unread documents (data.json: one unread archive document in her
     * first plan; the general document in the host's language, English, is read).
     */
    private static void unreadBadge(AppHost host, MainActivity main, int documentsTab) {
        host.runUntil("unread badge", () -> AppHost.texts(main.findViewById(documentsTab)).contains("1"));
    }

    private static void info(AppHost host, MainActivity main, String tag, int text) {
        main.getWindow().getDecorView().findViewWithTag(tag).performClick();
        host.runUntil("info " + tag, () -> AppHost.shown(main, tag) != null);
        assertTrue(AppHost.texts(AppHost.shown(main, tag).getDialog().getWindow().getDecorView())
                .contains(main.getString(text)));
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private static String label(MainActivity main, int id) {
        // Titles set from tab labels are compared in upper case, so the expected label is
        // upper-cased the same way.
        return main.getString(id).toUpperCase();
    }

    private static JsonObject person(AppHost host, String user) {
        // A linear scan of "persons"; entries whose username is not a JSON primitive are skipped,
        // and a missing user fails the test with the name as the message.
        for (com.google.gson.JsonElement p : host.server.data.getAsJsonArray("persons")) {
            if (p.getAsJsonObject().get("username").isJsonPrimitive()
                    && user.equals(p.getAsJsonObject().get("username").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError(user);
    }
}
