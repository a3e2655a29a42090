/*
 * Drives the app in Robolectric through its tools, topics and glossary screens, in the class's
 * phone configuration and in a tablet one. It checks list rows, the activity each tool row
 * launches, the HTML the article and glossary WebViews are given, glossary sections and search,
 * and the error views of failed loads with their try-again buttons. Each test first builds a fresh
 * AppHost and may edit that host's fake server data before calling open, which logs in and
 * switches to a section. The helpers share the host and main fields: list waits for a list to
 * fill, tapRow and started read launched intents off the application shadow, and page recovers
 * what a WebView last loaded.
 */
package ch.alredex.android.thementools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;
import ch.alredex.android.phone.rechner.wefrechner.WefrechnerPhoneActivity;
import ch.alredex.android.phone.thementools.ToolsThemenDetailActivity;
import ch.alredex.android.phone.vorsorgecheck.VorsorgecheckPhoneActivity;
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;
import ch.alredex.android.tablet.rechner.wefrechner.WefrechnerActivity;
import ch.alredex.android.tablet.vorsorgecheck.VorsorgecheckActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Job 28: tools, topics and glossary lists, glossary search, error views with try again. */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "de-h800dp")
public class ThemenToolsJobsTest {

    /**
     * Tests tagged with these landscape tablet qualifiers, with a smallest width of 600dp,
     * override the class's phone qualifiers and use the tablet view ids.
     */
    private static final String TABLET = "de-sw600dp-w1280dp-h800dp-land";
    /**
     * Message that both error views must show, compared word for word.
     */
    private static final String ERROR = "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.";

    private AppHost host;
    private MainActivity main;

    /**
     * Sets main to the activity that logIn returns, so every test must call this before it touches
     * main.
     */
    private void open(int tab) {
        main = host.logIn("anna", "Anna-2026");
        main.findViewById(tab).performClick();
    }

    /**
     * Waits through host.runUntil until the list is shown, has an adapter and has at least one row
     * laid out; the label built from the resource entry name says which list is awaited. Because
     * getChildCount counts only laid-out rows, checks built on it see the visible rows, not the
     * whole adapter.
     */
    private ListView list(int id) {
        ListView list = main.findViewById(id);
        host.runUntil("list " + main.getResources().getResourceEntryName(id),
                () -> list.isShown() && list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static List<String> rows(ListView list) {
        return AppHost.texts(list);
    }

    /**
     * The first started() call drains intents left by earlier clicks, so the second returns only
     * what this click launched, or null if it launched nothing. getChildAt counts among laid-out
     * rows, hence the offset: position 3 with the first visible row at 1 takes child 2.
     */
    private static Intent tapRow(ListView list, int position) {
        started();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        return started();
    }

    /**
     * Empties the application's queue of started-activity intents and keeps the last one; gives
     * null when nothing was queued.
     */
    private static Intent started() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /**
     * Loops over every adapter row, but tapRow takes the row view from the laid-out children, so
     * all tool rows must be on screen; with four tools it returns four class names in list order.
     */
    private static List<String> startedByTools(ListView tools) {
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < tools.getCount(); i++) {
            classes.add(tapRow(tools, i).getComponent().getClassName());
        }
        return classes;
    }

    /**
     * In the phone tests below, tab 1 is topics and tab 2 the glossary.
     */
    private void selectTab(int position) {
        ((TabLayout) main.findViewById(R.id.tools_themen_tab_layout)).getTabAt(position).select();
    }

    /**
     * setQuery with submit false only changes the text, which SearchView reports to its query text
     * listener as it would for typing.
     */
    private static void type(SearchView search, String text) {
        search.performClick();
        search.setQuery(text, false);
    }

    /** Puts a coloured heading before the HTML of the first entry of that list. */
    private void colourFirst(String list) {
        // Edits the first German entry of the fake data in place, so the tablet test calls it
        // before open. The prepended heading holds a '#', so content handed over as plain,
        // unescaped data would be cut there by page and lose the text the tablet test looks for.
        JsonObject entry = host.server.data.getAsJsonObject(list).getAsJsonArray("de").get(0).getAsJsonObject();
        entry.addProperty("htmlString", "<h3 style=\"color:#004b87\">Info</h3>" + entry.get("htmlString").getAsString());
    }

    /** The page the WebView shows: base64 data decoded, other data read as a URL's (escapes decoded, cut at '#'). */
    private static String page(WebView webView) {
        // Reads the shadow's record of the last loadData call; for example, non-base64 data
        // "a%20b#c" gives "a b".
        ShadowWebView.LoadData load = shadowOf(webView).getLastLoadData();
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(load.data.split("#", -1)[0]);
    }

    /**
     * Tool titles in the order both layouts must list them.
     */
    private static final List<String> TOOLS = Arrays.asList("Vorsorgecheck", "Einkaufsrechner", "WEF-Rechner", "Rente oder Kapital");

    /**
     * Takes only the tools_title text of each laid-out row, so other texts in a row stay out of
     * the comparison.
     */
    private static List<String> titles(ListView tools) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tools.getChildCount(); i++) {
            titles.add(((TextView) tools.getChildAt(i).findViewById(R.id.tools_title)).getText().toString());
        }
        return titles;
    }

    // ---------------------------------------------------------------- job 28

    @Test
    public void toolsTopicsAndGlossaryOnPhone() {
        // Each test builds its own host, so the server data edits below stay within that test.
        host = new AppHost();
        open(R.id.navigation_tools_themen_phone);
        ListView tools = list(R.id.tools_themen_tools_list);
        assertEquals(TOOLS, titles(tools));
        // Tapping each row in turn must start the phone activities for the first three tools and
        // RenteOderKapitalActivity, which the tablet test expects too, for the fourth.
        assertEquals(Arrays.asList(VorsorgecheckPhoneActivity.class.getName(), EinkaufsrechnerPhoneActivity.class.getName(),
                WefrechnerPhoneActivity.class.getName(), RenteOderKapitalActivity.class.getName()), startedByTools(tools));

        selectTab(1);
        ListView topics = list(R.id.tools_themen_themen_list);
        // Only the first three texts are checked, which are the date, title and teaser of the
        // first topic row.
        assertEquals(Arrays.asList("15.12.2026", "ZINSENTSCHEID 2026", "Der Stiftungsrat verzinst die Altersguthaben 2026 mit 2.0 %."),
                rows(topics).subList(0, 3));
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        // On the phone the article opens as its own activity; its action bar title is in mixed
        // case, while the list shows it in capitals.
        host.runUntil("article", () -> host.current(ToolsThemenDetailActivity.class) != null);
        ToolsThemenDetailActivity article = host.current(ToolsThemenDetailActivity.class);
        assertEquals("Zinsentscheid 2026", article.getSupportActionBar().getTitle());
        // The bold tags must reach the WebView as markup, not as escaped text.
        assertTrue(page(article.findViewById(R.id.themen_webview)).contains("mit <b>2.0 %</b> zu verzinsen"));
        article.finish();

        selectTab(2);
        ListView glossary = list(R.id.tools_themen_glossary_list);
        // Section letters sit between the entries as rows of their own.
        assertEquals(Arrays.asList("A", "Altersguthaben", "Altersrente", "B", "BVG", "D", "Deckungsgrad"), rows(glossary).subList(0, 7));
        type(main.findViewById(R.id.tools_themen_glossary_search_view), "wandl");
        // "wandl" matches inside Umwandlungssatz, and the result keeps that entry's section row,
        // so the entry is row 1.
        host.runUntil("search result", () -> rows(glossary).equals(Arrays.asList("U", "Umwandlungssatz")));
        glossary.performItemClick(glossary.getChildAt(1), 1, 0);
        host.runUntil("glossary entry", () -> host.current(ToolsThemenDetailActivity.class) != null);
        ToolsThemenDetailActivity entry = host.current(ToolsThemenDetailActivity.class);
        assertEquals("Umwandlungssatz", entry.getSupportActionBar().getTitle());
        assertTrue(page(entry.findViewById(R.id.themen_webview)).contains("in eine jährliche Rente umgerechnet"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void toolsTopicsAndGlossaryOnTablet() {
        host = new AppHost();
        // Both edits come before open, so the first article and the first glossary entry arrive
        // with the heading described at colourFirst.
        colourFirst("articles");
        colourFirst("glossary");
        open(R.id.navigation_tools_themen);
        ListView tools = list(R.id.tools_listview);
        assertEquals(TOOLS, titles(tools));
        assertEquals(Arrays.asList(VorsorgecheckActivity.class.getName(), EinkaufsrechnerActivity.class.getName(),
                WefrechnerActivity.class.getName(), RenteOderKapitalActivity.class.getName()), startedByTools(tools));

        // On the tablet the topics list is visible beside the tools, with no tab switch.
        ListView topics = list(R.id.themen_listview);
        assertEquals(Arrays.asList("15.12.2026", "ZINSENTSCHEID 2026"), rows(topics).subList(0, 2));
        // Here a tapped topic opens a dialog fragment tagged ARTICLE_TAG instead of an activity.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        host.runUntil("article", () -> AppHost.shown(main, "ARTICLE_TAG") != null);
        DialogFragment article = AppHost.shown(main, "ARTICLE_TAG");
        assertTrue(page(AppHost.find(article.getDialog().getWindow().getDecorView(), WebView.class))
                .contains("mit <b>2.0 %</b> zu verzinsen"));
        // turned: the dialog the system recreates shows the article again
        main = host.recreate(main);
        host.runUntil("article again", () -> AppHost.shown(main, "ARTICLE_TAG") != null);
        article = AppHost.shown(main, "ARTICLE_TAG");
        assertTrue(page(AppHost.find(article.getDialog().getWindow().getDecorView(), WebView.class))
                .contains("mit <b>2.0 %</b> zu verzinsen"));
        article.dismiss();

        // On the tablet the glossary is its own navigation item, and a tapped entry loads into a
        // WebView in the same activity.
        main.findViewById(R.id.navigation_glossary).performClick();
        ListView glossary = list(R.id.glossary_listview);
        assertEquals(Arrays.asList("A", "Altersguthaben", "Altersrente", "B", "BVG", "D", "Deckungsgrad"), rows(glossary).subList(0, 7));
        glossary.performItemClick(glossary.getChildAt(1), 1, 0);
        WebView webView = main.findViewById(R.id.glossary_webview);
        assertTrue(webView.isShown());
        assertTrue(page(webView).contains("Das auf Ihrem Vorsorgekonto angesparte Kapital"));
        // The second tap reloads the same WebView, and page reads only the newest load, so the
        // text of row 2 must replace that of row 1.
        glossary.performItemClick(glossary.getChildAt(2), 2, 0);
        assertTrue(page(webView).contains("Lebenslange Rente ab der Pensionierung"));
    }

    /** Both data lists fail (the server answers 500), show their error, and load on try again. */
    @Test
    public void topicsAndGlossaryShowTheirErrorAndTryAgainOnPhone() {
        host = new AppHost();
        // remove returns the removed lists, which are kept so they can be put back before try
        // again.
        JsonElement articles = host.server.data.remove("articles");
        JsonElement glossaries = host.server.data.remove("glossary");
        open(R.id.navigation_tools_themen_phone);
        selectTab(1);
        View topicsError = main.findViewById(R.id.tools_themen_themen_error_view);
        host.runUntil("topics error", topicsError::isShown);
        // The phone error view holds the message and the text of the try-again button.
        assertEquals(Arrays.asList(ERROR, "Erneut versuchen"), AppHost.texts(topicsError));
        selectTab(2);
        View glossaryError = main.findViewById(R.id.tools_themen_glossary_error_view);
        host.runUntil("glossary error", glossaryError::isShown);

        // Both lists are restored before either try-again click, so each reload gets data.
        host.server.data.add("articles", articles);
        host.server.data.add("glossary", glossaries);
        main.findViewById(R.id.tools_themen_glossary_try_again).performClick();
        // list waits until the glossary has been filled again after the click.
        assertEquals("A", rows(list(R.id.tools_themen_glossary_list)).get(0));
        selectTab(1);
        main.findViewById(R.id.tools_themen_themen_try_again).performClick();
        // Row 1 is the title because row 0 holds the date.
        assertEquals("ZINSENTSCHEID 2026", rows(list(R.id.tools_themen_themen_list)).get(1));
        // The same error views found earlier must both be hidden once the data has loaded.
        assertTrue(!topicsError.isShown() && !glossaryError.isShown());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void topicsAndGlossaryShowTheirErrorAndTryAgainOnTablet() {
        host = new AppHost();
        JsonElement articles = host.server.data.remove("articles");
        JsonElement glossaries = host.server.data.remove("glossary");
        open(R.id.navigation_tools_themen);
        View topicsError = main.findViewById(R.id.tools_themen_error_view);
        host.runUntil("topics error", topicsError::isShown);
        // On the tablet only the label's text is compared.
        assertEquals(ERROR, ((TextView) main.findViewById(R.id.tools_themen_error_label)).getText().toString());
        main.findViewById(R.id.navigation_glossary).performClick();
        View glossaryError = main.findViewById(R.id.glossary_error_view);
        host.runUntil("glossary error", glossaryError::isShown);

        host.server.data.add("articles", articles);
        host.server.data.add("glossary", glossaries);
        main.findViewById(R.id.glossary_try_again).performClick();
        assertEquals("A", rows(list(R.id.glossary_listview)).get(0));
        // Goes back to the tools section, whose try-again button reloads the topics.
        main.findViewById(R.id.navigation_tools_themen).performClick();
        main.findViewById(R.id.tools_themen_try_again).performClick();
        assertEquals("ZINSENTSCHEID 2026", rows(list(R.id.themen_listview)).get(1));
        assertTrue(!topicsError.isShown() && !glossaryError.isShown());
    }

    // ---------------------------------------------------------------- rules

    /** Sections are the upper-cased first letters; search matches anywhere, ignoring case. */
    @Test
    @Config(qualifiers = TABLET)
    public void glossarySectionsAndCaseInsensitiveSearch() {
        host = new AppHost();
        // Replaces the German glossary with five unsorted entries in mixed case. A case-sensitive
        // sort would put Alter before aktie and Zinsgutschrift before zins, but the expected rows
        // have aktie and zins first, so sorting and sections must ignore case.
        host.server.data.getAsJsonObject("glossary").add("de", JsonParser.parseString("["
                + "{\"title\":\"zins\",\"htmlString\":\"<p>z</p>\"},{\"title\":\"Beitrag\",\"htmlString\":\"<p>b</p>\"},"
                + "{\"title\":\"Zinsgutschrift\",\"htmlString\":\"<p>g</p>\"},{\"title\":\"aktie\",\"htmlString\":\"<p>a</p>\"},"
                + "{\"title\":\"Alter\",\"htmlString\":\"<p>l</p>\"}]"));
        open(R.id.navigation_glossary);
        ListView glossary = list(R.id.glossary_listview);
        // Five entries make three sections: aktie and Alter share A, and zins and Zinsgutschrift
        // share Z.
        List<String> all = Arrays.asList("A", "aktie", "Alter", "B", "Beitrag", "Z", "zins", "Zinsgutschrift");
        assertEquals(all, rows(glossary));
        SearchView search = main.findViewById(R.id.glossary_search_view);
        // An upper-case query still finds the lower-case and mixed-case titles that start with
        // zins.
        type(search, "ZINS");
        host.runUntil("upper-case query", () -> rows(glossary).equals(Arrays.asList("Z", "zins", "Zinsgutschrift")));
        // "gUt" appears only in the middle of Zinsgutschrift; sections A and B drop out because
        // none of their entries match.
        search.setQuery("gUt", false);
        host.runUntil("query inside a title", () -> rows(glossary).equals(Arrays.asList("Z", "Zinsgutschrift")));
        // An empty query brings back the full list with its sections.
        search.setQuery("", false);
        host.runUntil("all again", () -> rows(glossary).equals(all));
    }
}
