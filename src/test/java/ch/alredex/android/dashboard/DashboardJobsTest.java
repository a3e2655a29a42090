/*
 * Exercises the dashboard in the phone and tablet layouts through AppHost. It covers login and
 * figures, the projection chart, plan switching, articles in a WebView, the explainer video,
 * contact and feedback mail, e-mail verification and adding an address. The host and main fields
 * belong to each test. logIn creates the host only when the test has not already made one to edit
 * server data first. It then waits with loaded until the interest text, the chart and the list
 * adapter are set and no loader is running. Actions go through view clicks, the AppHost dialog
 * helpers and an options menu rebuilt with RoboMenu. Results are read back from views, from
 * Robolectric shadows of started intents and WebView loads, and from the state the server records.
 */
package ch.alredex.android.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.util.Base64;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.phone.contact.ContactActivity;
import ch.alredex.android.phone.dashboard.DashboardPhoneFragment;
import ch.alredex.android.phone.dashboard.DashboardVideoActivity;
import ch.alredex.android.phone.thementools.ToolsThemenDetailActivity;
import ch.alredex.android.tablet.dashboard.DashboardFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppHost.Runner.class)
public class DashboardJobsTest {

    private static final String TABLET = "sw600dp-land";
    /**
     * The article body the server returns; the WebView receives it Base64-encoded, so the tests
     * decode before comparing.
     */
    private static final String ARTICLE_HTML = "<p>Retirement savings earn <b>2.0 %</b> interest in 2026.</p>";

    /**
     * Null until logIn creates it, unless a test sets it first to change server data before
     * logging in.
     */
    private AppHost host;
    /**
     * Set by every logIn; the dashboard lookup, the dialog waits and the menu helpers all read
     * from it.
     */
    private MainActivity main;

    // ------------------------------------------------------------------ job 13: dashboard figures

    @Test
    public void phoneDashboardShowsFiguresChartArticlesAndVersion() {
        View d = logIn("anna", "Anna-2026");
        assertEquals("Anna Muster", text(d, R.id.dashboard_name));
        assertEquals("Alredex AG", text(d, R.id.dashboard_company_name));
        assertEquals("Plan: Basisplan Alredex AG", text(d, R.id.dashboard_plan_title));
        assertEquals("321'000.-", text(d, R.id.dashboard_altersguthaben));
        assertEquals("2.0%", text(d, R.id.dashboard_zins));
        assertEquals("118'000.-", text(d, R.id.dashboard_ahv_jahreslohn));
        assertEquals("29'536.-", text(d, R.id.dashboard_rente));
        assertEquals("v1.72.0-510", text(d, R.id.dashboard_version));
        // The two numbers are the last points of the series without and with interest, in
        // thousands, compared with a tolerance of 0.001.
        assertChart(d, "Altersguthaben mit Zins 1.25% (in 1000 CHF)", 452.818f, 492.271f);
        ListView articles = d.findViewById(R.id.dashboard_listview);
        // This user's dashboard lists one article on the phone.
        assertEquals(1, articles.getAdapter().getCount());
        assertTrue(rowTexts(articles, 0).contains("Interest decision 2026"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDashboardShowsFiguresContactDataChartsAndArticles() {
        View d = logIn("beat", "Beat-2026");
        assertEquals("Beat Beispiel", text(d, R.id.dashboard_name));
        assertEquals("Beispiel Treuhand GmbH", text(d, R.id.dashboard_company_name));
        assertEquals("Plan: Basisplan Beispiel Treuhand GmbH", text(d, R.id.dashboard_plan_title));
        assertEquals("beat.beispiel@example.ch", text(d, R.id.dashboard_email));
        assertEquals("+41 78 987 65 43", text(d, R.id.dashboard_phone));
        assertEquals("59'641.-", text(d, R.id.dashboard_altersguthaben));
        assertEquals("2.0%", text(d, R.id.dashboard_zins));
        assertEquals("72'000.-", text(d, R.id.dashboard_ahv_jahreslohn));
        assertEquals("18'476.-", text(d, R.id.dashboard_rente));
        assertEquals("v1.72.0-510", text(d, R.id.dashboard_version));
        assertChart(d, "Altersguthaben mit Zins 1.25% (in 1000 CHF)", 256.869f, 307.931f);

        // the portfolio tab: performance, coverage and strategy of the plan's pool
        ((TabLayout) d.findViewById(R.id.dashboard_tab_layout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, d.findViewById(R.id.dashboard_anlagenportfolio_layout).getVisibility());
        assertEquals("5.2%", text(d, R.id.dashboard_rendite));
        assertEquals("112%", text(d, R.id.dashboard_deckungsgrad));
        assertEquals(7, ((PieChart) d.findViewById(R.id.dashboard_pie_chart)).getData().getDataSetByIndex(0).getEntryCount());

        // foundation and contact cards (general.contact from the config values), three tools, one article
        ListView list = d.findViewById(R.id.dashboard_listview);
        // The wait needs both six rows and the contact card's e-mail, since counting rows alone
        // could see a card that has not yet filled in.
        host.runUntil("contact card", () -> list.getAdapter().getCount() == 6
                && rowTexts(list, 1).contains("kontakt@prosperita.example"));
        assertTrue(rowTexts(list, 0).contains("Kontoinhaber: Pensionskasse Prosperita"));
        assertTrue(rowTexts(list, 1).containsAll(List.of("kontakt@prosperita.example", "+41 44 555 10 00")));
        // On the tablet the article row shows its title in upper case, unlike the phone row.
        assertTrue(rowTexts(list, 5).contains("INTEREST DECISION 2026"));
    }

    // ------------------------------------------------------------------ job 14: switch plan

    @Test
    public void phoneSwitchesPlanFromDashboard() {
        switchPlan(logIn("anna", "Anna-2026"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSwitchesPlanFromDashboard() {
        switchPlan(logIn("anna", "Anna-2026"));
    }

    /**
     * Shared by both layouts: the user has several plans, so the change-plan button shows before
     * and after choosing the second one.
     */
    private void switchPlan(View d) {
        assertEquals(View.VISIBLE, d.findViewById(R.id.dashboard_change_plan).getVisibility());
        choosePlan(d, 1);
        assertEquals("Plan: Kaderplan Alredex AG", text(d, R.id.dashboard_plan_title));
        assertEquals("2.25%", text(d, R.id.dashboard_zins));
        // Data set 1 is the series with interest; its label carries the new plan's rate.
        assertEquals("Altersguthaben mit Zins 1.50% (in 1000 CHF)",
                ((LineChart) d.findViewById(R.id.dashboard_line_chart)).getData().getDataSetByIndex(1).getLabel());
        assertEquals(View.VISIBLE, d.findViewById(R.id.dashboard_change_plan).getVisibility());
    }

    // ------------------------------------------------------------------ job 15: read an article

    @Test
    public void phoneReadsArticleAndLinksCarryTheTokenOnlyToTheServer() {
        View d = logIn("anna", "Anna-2026");
        ListView list = d.findViewById(R.id.dashboard_listview);
        // Clicks a freshly built row at position 0 with id 0, as a tap on the first article would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // On the phone the article opens as its own activity.
        host.runUntil("article", () -> host.current(ToolsThemenDetailActivity.class) != null);
        ToolsThemenDetailActivity article = host.current(ToolsThemenDetailActivity.class);
        assertEquals("Interest decision 2026", article.getSupportActionBar().getTitle().toString());
        WebView web = article.findViewById(R.id.themen_webview);
        // The last loadData call holds the Base64 text; it is decoded and read as UTF-8.
        assertEquals(ARTICLE_HTML, new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertLinksCarryTokenToServerOnly(web);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletReadsArticleInDialog() {
        View d = logIn("anna", "Anna-2026");
        ListView list = d.findViewById(R.id.dashboard_listview);
        // On the tablet the article is row 5, after the foundation card, the contact card and
        // three tools.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
        host.runUntil("article dialog", () -> AppHost.shown(main, "ARTICLE_TAG") != null);
        // The article dialog's window holds the WebView, so it is looked up from the dialog's
        // decor view rather than from main.
        WebView web = AppHost.find(AppHost.shown(main, "ARTICLE_TAG").getDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("base64", shadowOf(web).getLastLoadData().encoding);
        assertEquals(ARTICLE_HTML, new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertLinksCarryTokenToServerOnly(web);
    }

    /** A server link reloads in the view with the Auth-Token header; any other opens in another app. */
    private void assertLinksCarryTokenToServerOnly(WebView web) {
        // A link under the host server's base address.
        String server = host.server.base + "/api/docu/lang/de/1";
        // Returning true means the client handles the link itself: it reloads it in the same view
        // with the extra header.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server));
        assertEquals(server, shadowOf(web).getLastLoadedUrl());
        // The header value is "Bearer " followed by the current access token, and it is the only
        // extra header.
        assertEquals(Map.of("Auth-Token", "Bearer " + AppAuth.getInstance().getAuthState().getAccessToken()),
                shadowOf(web).getLastAdditionalHttpHeaders());
        // An outside link is also taken over (true), but the last loaded URL stays the server
        // link: the view does not load it, and an ACTION_VIEW intent is started instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/info"));
        assertEquals(server, shadowOf(web).getLastLoadedUrl());
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("https://example.org/info", view.getDataString());
        // NEW_TASK must be among the intent's flags, tested bitwise.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ------------------------------------------------------------------ job 16: explainer video

    @Test
    public void phonePlaysExplainerVideoFromConfig() {
        View d = logIn("anna", "Anna-2026");
        d.findViewById(R.id.dashboard_tutorial_video).performClick();
        // Waits both for the video activity to exist and for its play button to be shown.
        host.runUntil("play button", () -> host.current(DashboardVideoActivity.class) != null
                && host.current(DashboardVideoActivity.class).findViewById(R.id.dashboard_video_play_button).getVisibility() == View.VISIBLE);
        Activity video = host.current(DashboardVideoActivity.class);
        host.runUntil("poster", () -> { // Picasso hands its results over in batches, 200 ms apart
            // Moves the main looper's clock 200 ms forward on each pass of the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) video.findViewById(R.id.dashboard_thumbnail_image)).getDrawable() != null;
        });
        video.findViewById(R.id.dashboard_video_play_button).performClick();
        VideoView player = video.findViewById(R.id.dashboard_video_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The path is the server base plus "/media/konto_" plus the language code, e.g. language
        // "de" gives base + "/media/konto_de.mp4".
        assertEquals(host.server.base + "/media/konto_" + DataManager.getInstance().getLanguage() + ".mp4",
                shadowOf(player).getVideoPath());
    }

    // ------------------------------------------------------------------ job 17: contact and feedback

    @Test
    public void phoneShowsAdvisorContactAndSendsFeedback() {
        logIn("anna", "Anna-2026");
        // Registered before the contact screen opens, so a mailto intent has an activity to
        // resolve to.
        installMailApp();
        ContactActivity contact = openContact();
        assertEquals("+41 44 555 10 21", text(contact.getWindow().getDecorView(), R.id.contact_tel));
        assertEquals("marco.rossi@prosperita.example", text(contact.getWindow().getDecorView(), R.id.contact_email));
        assertEquals("Pensionskasse Prosperita", text(contact.getWindow().getDecorView(), R.id.foundation_name));
        assertEquals("Bank: Zürcher Musterbank", text(contact.getWindow().getDecorView(), R.id.wizard_bank));
        assertEquals("IBAN: CH93 0076 2011 6238 5295 7", text(contact.getWindow().getDecorView(), R.id.wizard_iban));
        // tapLink clicks the single link in the view; the tel: number has its spaces removed.
        assertEquals("tel:+41445551021", tapLink(contact.findViewById(R.id.contact_tel)).getDataString());
        assertEquals("mailto:marco.rossi@prosperita.example", tapLink(contact.findViewById(R.id.contact_email)).getDataString());

        // menu() rebuilds the options menu on every call, so this wait sees the item once it
        // becomes visible.
        host.runUntil("feedback item", () -> menu(contact).findItem(R.id.menu_feedback).isVisible());
        Intent mail = tapForMail(contact, R.id.menu_feedback);
        assertArrayEquals(new String[]{"app-feedback@prosperita.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The feedback mail's HTML body carries the member's POID.
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<b>POID:</b> P-1001"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsAdvisorCardAndSendsMailAndFeedback() {
        View d = logIn("anna", "Anna-2026");
        ListView list = d.findViewById(R.id.dashboard_listview);
        // Row 1 of the tablet list is the advisor's contact card.
        View card = list.getAdapter().getView(1, null, list);
        assertTrue(AppHost.texts(card).containsAll(List.of("Marco Rossi", "marco.rossi@prosperita.example", "+41 44 555 10 21")));
        assertEquals("tel:+41445551021", tapLink(card.findViewById(R.id.contact_phone)).getDataString());
        installMailApp();
        // The card's button starts a SENDTO mail addressed to the advisor.
        card.findViewById(R.id.contact_button).performClick();
        assertArrayEquals(new String[]{"marco.rossi@prosperita.example"},
                started(Intent.ACTION_SENDTO).getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(menu(main).findItem(R.id.menu_feedback).isVisible());
        Intent mail = tapForMail(main, R.id.menu_feedback);
        assertArrayEquals(new String[]{"app-feedback@prosperita.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Rückmeldung zur App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ------------------------------------------------------------------ job 18: e-mail verification

    @Test
    @Config(qualifiers = TABLET)
    public void tabletResendsEmailVerification() {
        View d = logIn("beat", "Beat-2026");
        // Before the tap no verification token maps to this user; the server's emailTokens values
        // are user names.
        assertFalse(host.server.emailTokens.containsValue("beat"));
        d.findViewById(R.id.dashboard_email_not_verified).performClick();
        host.runUntil("verification alert", () -> AppHost.shown(main, "PENDING_VALIDATION_ALERT") != null);
        AppHost.press(AppHost.shown(main, "PENDING_VALIDATION_ALERT"), DialogInterface.BUTTON_POSITIVE);
        // After confirming, the app asks the server to send the mail, and the server records a
        // token for the user.
        host.runUntil("verification mail", () -> host.server.emailTokens.containsValue("beat"));
    }

    // ------------------------------------------------------------------ add an address (issue 9)

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAddsMissingAddress() {
        View d = logIn("beat", "Beat-2026");
        // This user has no private address yet, so it is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.dashboard_privat_address).getVisibility());
        d.findViewById(R.id.dashboard_change_address).performClick();
        host.runUntil("address dialog", () -> AppHost.shown(main, "CHANGE_ADDRESS_DIALOG") != null);
        View form = AppHost.shown(main, "CHANGE_ADDRESS_DIALOG").getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.profile_change_address_street)).setText("Marktgasse 1");
        ((EditText) form.findViewById(R.id.profile_change_address_plz)).setText("3011");
        ((EditText) form.findViewById(R.id.profile_change_address_ort)).setText("Bern");
        AppHost.press(AppHost.shown(main, "CHANGE_ADDRESS_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        // Waits for the success alert and for the dashboard_address_pruefung view to be shown.
        host.runUntil("address sent", () -> AppHost.shown(main, "CHANGE_ADDRESS_ALERT_SUCCESS") != null
                && d.findViewById(R.id.dashboard_address_pruefung).getVisibility() == View.VISIBLE);
        // The first recorded application holds the address; only its body values are checked, not
        // their keys.
        Map<?, ?> body = (Map<?, ?>) host.server.applications.get(0).get("body");
        assertEquals("address", host.server.applications.get(0).get("type"));
        assertTrue(body.values().containsAll(List.of("Marktgasse 1", "3011", "Bern")));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void planSwitchIsOfferedOnlyWithSeveralPlans() {
        View d = logIn("beat", "Beat-2026");
        // A user with a single plan gets no change-plan button.
        assertEquals(View.GONE, d.findViewById(R.id.dashboard_change_plan).getVisibility());
    }

    @Test
    public void contactFallsBackFromAdvisorToConfiguredContactToResources() {
        View d = logIn("anna", "Anna-2026");
        choosePlan(d, 1); // the second plan has no advisor
        ContactActivity contact = openContact();
        assertEquals("+41 44 555 10 00", text(contact.getWindow().getDecorView(), R.id.contact_tel));
        assertEquals("kontakt@prosperita.example", text(contact.getWindow().getDecorView(), R.id.contact_email));
        // Ends the first contact screen before the config changes.
        contact.finish();

        // Removing general.contact from the server's config leaves the app's resource values as
        // the last fallback.
        host.server.data.getAsJsonObject("config").remove("general.contact");
        choosePlan(d, 1); // choosing again reloads the dashboard and its config values
        contact = openContact();
        assertEquals("+41 44 000 00 00", text(contact.getWindow().getDecorView(), R.id.contact_tel));
        assertEquals("kontakt@example.ch", text(contact.getWindow().getDecorView(), R.id.contact_email));
    }

    @Test
    public void interestShowsNewestYearWithARate() {
        // The host is made here so the server data can be edited before logIn, which keeps this
        // host.
        host = new AppHost();
        JsonObject zins = host.server.data.getAsJsonArray("persons").get(0).getAsJsonObject()
                .getAsJsonArray("plans").get(0).getAsJsonObject().getAsJsonObject("zins");
        // With 2025 set to null and an older 2019 rate added, the shown 2.25% is neither of them:
        // the newest year with a rate is used.
        zins.add("2025", JsonNull.INSTANCE);
        zins.add("2019", new JsonPrimitive(0.03));
        View d = logIn("anna", "Anna-2026");
        assertEquals("2.25%", text(d, R.id.dashboard_zins));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and waits until the dashboard has loaded everything; returns its view. */
    private View logIn(String user, String password) {
        // Reuses a host the test set up itself, so its server edits stay in place.
        if (host == null) {
            host = new AppHost();
        }
        main = host.logIn(user, password);
        host.runUntil("dashboard", () -> loaded(dashboard()));
        return dashboard();
    }

    private View dashboard() {
        // Finds whichever dashboard fragment the layout uses; gives null before it is attached,
        // which loaded treats as not yet loaded.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DashboardPhoneFragment || f instanceof DashboardFragment) {
                return f.getView();
            }
        }
        return null;
    }

    private boolean loaded(View d) {
        // The interest text, chart data and list adapter must all be set; no running loader also
        // means no pending reload will replace values after the asserts.
        return d != null && ((TextView) d.findViewById(R.id.dashboard_zins)).getText().length() > 0
                && ((LineChart) d.findViewById(R.id.dashboard_line_chart)).getData() != null
                && ((ListView) d.findViewById(R.id.dashboard_listview)).getAdapter() != null
                && !LoaderManager.getInstance(main).hasRunningLoaders();
    }

    /** Taps the change-plan button and the plan at position, and waits for the reload. */
    private void choosePlan(View d, int position) {
        d.findViewById(R.id.dashboard_change_plan).performClick();
        // The plan list opens as a dialog; the wait finds it by tag before choosing.
        host.runUntil("plan dialog", () -> AppHost.shown(main, "ACTIVE_PLAN_SELECTION") != null);
        AppHost.choose(AppHost.shown(main, "ACTIVE_PLAN_SELECTION"), position);
        // Waits on the same view d, so the asserts that follow read the reloaded values in place.
        host.runUntil("reloaded dashboard", () -> loaded(d));
    }

    /** Asserts the projection: the series without interest, then the one at the member's rate. */
    private static void assertChart(View d, String label, float lastWithout, float lastWith) {
        LineData data = ((LineChart) d.findViewById(R.id.dashboard_line_chart)).getData();
        // Exactly two series: index 0 without interest and index 1 at the member's rate.
        assertEquals(2, data.getDataSetCount());
        LineDataSet without = (LineDataSet) data.getDataSetByIndex(0);
        LineDataSet with = (LineDataSet) data.getDataSetByIndex(1);
        assertEquals("Altersguthaben ohne Zins (in 1000 CHF)", without.getLabel());
        assertEquals(label, with.getLabel());
        // Compares the last entry of each series, i.e. the final projected value.
        assertEquals(lastWithout, without.getValues().get(without.getEntryCount() - 1).getY(), 0.001);
        assertEquals(lastWith, with.getValues().get(with.getEntryCount() - 1).getY(), 0.001);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rowTexts(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row at position and collects its texts; this does not depend on the rows
        // currently on screen.
        return AppHost.texts(adapter.getView(position, null, list));
    }

    private ContactActivity openContact() {
        // The menu is rebuilt each time, so items the current fragments add are included.
        Menu menu = menu(main);
        // Selects the contact item as a tap on it in the options menu would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_contact));
        host.runUntil("contact screen", () -> host.current(ContactActivity.class) != null);
        return host.current(ContactActivity.class);
    }

    /** The options menu as the activity and its visible fragments build it. */
    private static Menu menu(FragmentActivity activity) {
        Menu menu = new RoboMenu(activity);
        // onCreatePanelMenu lets the activity and its fragments inflate their items into the
        // RoboMenu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static Intent tapForMail(FragmentActivity activity, int item) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(item));
        // started returns null when no SENDTO intent was started, which assertNotNull reports.
        Intent mail = started(Intent.ACTION_SENDTO);
        assertNotNull(mail);
        return mail;
    }

    /** A mail app that handles mailto, as on a device. */
    private static void installMailApp() {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // The activity is added first, then its filter, so mailto SENDTO intents resolve to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** Taps the link that the text view shows and returns the intent it starts. */
    private static Intent tapLink(TextView view) {
        URLSpan[] links = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        // Exactly one link must be in the text, otherwise it is unclear which one to tap.
        assertEquals(1, links.length);
        links[0].onClick(view);
        return started(Intent.ACTION_VIEW);
    }

    /** The next started intent with that action, dropping those before it. */
    private static Intent started(String action) {
        Intent intent;
        // Each getNextStartedActivity call takes an intent off the queue, so intents with other
        // actions are dropped for good; null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
