/*
 * Checks the investments screen in the phone and tablet layouts against the data that the host's
 * server serves: the return and index line, the key figures, the pie, scatter and line charts, and
 * the rows of asset-manager logos. Each test builds a fresh AppHost and may edit the server's JSON
 * before logging in. It then opens the investments tab through open and waits with runUntil for
 * the views that fill in later before asserting. On the phone the charts sit on ViewPager pages
 * found by tag. On the tablet the rows come from a ListView adapter, and tabs switch the panels.
 * The logos helper turns the logo rows into strings, so the order and the choice of image or name
 * compare as plain lists.
 */
package ch.alredex.android.anlagen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Job 24: investments, with the yearly return against the index and the asset managers' logos. */
@RunWith(AppHost.Runner.class)
public class AnlagenJobsTest {

    /** Logos in the server's order: Alpen, Limmat, Seeland (no logo: its name), Jura; the phone lists them last first. */
    private static final List<String> PHONE_LOGOS = List.of("logo|Seeland Kapital AG|logo", "logo");
    /**
     * One string per row with cells joined by "|": on the tablet the first row holds two logos and
     * then the name shown for the manager without a logo, and the second row holds one logo.
     */
    private static final List<String> TABLET_LOGOS = List.of("logo|logo|Seeland Kapital AG", "logo");

    @Test
    public void investmentsPhone() {
        AppHost host = new AppHost();
        // The phone reaches the screen through its own navigation item; the tablet test passes a
        // different id for the same screen.
        MainActivity main = open(host, R.id.navigation_anlagen_phone);
        ViewPager pager = main.findViewById(R.id.anlagen_viewpager);
        // Waits for both the return text and the currency pie's data, since asserting earlier
        // could read an empty text or null chart data.
        host.runUntil("figures and first charts", () -> !text(main, R.id.anlage_jahresrendite_value).isEmpty()
                && ((PieChart) pager.findViewWithTag("WAEHRUNGEN_CHART")).getData() != null);

        assertEquals("Rendite seit Jahresbeginn per 31.12.2025", text(main, R.id.anlagen_rendite_per));
        assertEquals("+5.20%", text(main, R.id.anlage_jahresrendite_value));
        assertEquals("Index BVG-Index 40: 5.00%", text(main, R.id.anlage_cs_pk_index));
        assertEquals(List.of("Kennzahlen Anlagepool Prosperita", "per 31.12.2025", "112%", "CHF 2'450 Mio.", "0.42%", "16.00%"),
                List.of(text(main, R.id.anlagen_kennzahlen_pool), text(main, R.id.anlagen_kennzahlen_per),
                        text(main, R.id.anlagen_kennzahlen_deckungsgrad), text(main, R.id.anlagen_kennzahlen_anlagevolumen),
                        text(main, R.id.anlagen_kennzahlen_verwaltungskosten), text(main, R.id.anlagen_kennzahlen_schwankungsreserven)));
        assertEquals(PHONE_LOGOS, logos(main.findViewById(R.id.anlagen_vermoegensverwalter_layout)));

        assertEquals("Anlagestrategie per 31.12.2025", ((TextView) pager.findViewWithTag("PORTFOLIO_TITLE")).getText().toString());
        // Seven slices for the strategy and four for the currencies; the tablet test sees the same
        // four currencies as legend rows.
        assertEquals(7, ((PieChart) pager.findViewWithTag("PORTFOLIO_CHART")).getData().getDataSetByIndex(0).getValues().size());
        assertEquals(4, ((PieChart) pager.findViewWithTag("WAEHRUNGEN_CHART")).getData().getDataSetByIndex(0).getValues().size());
        // the later pages: risk/return (the strategy and the four asset types), finished years' returns (2021-2025)
        ((TabLayout) main.findViewById(R.id.anlagen_viewpager_indicator)).getTabAt(3).select();
        // Selecting the tab at index 3 makes the pager build the later pages; findViewWithTag
        // returns null until they exist, so this waits before casting.
        host.runUntil("later pages", () -> pager.findViewWithTag("JAHRESRENDITE_CHART") != null);
        // One data set per point group: the strategy plus the four asset types gives five.
        assertEquals(5, ((ScatterChart) pager.findViewWithTag("RISIKO_RENDITE_CHART")).getData().getDataSetCount());
        // Five values, one per finished year.
        assertEquals(5, ((LineChart) pager.findViewWithTag("JAHRESRENDITE_CHART")).getData().getDataSetByIndex(0).getValues().size());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void investmentsTablet() {
        AppHost host = new AppHost();
        MainActivity main = open(host, R.id.navigation_anlagen);
        ListView list = main.findViewById(R.id.anlagen_list);
        // The tablet's rows and its portfolio pie fill in separately, so the wait checks both the
        // adapter and the pie's data.
        host.runUntil("charts and rows", () -> list.getAdapter() != null
                && ((PieChart) main.findViewById(R.id.anlage_portfolio_pie_chart)).getData() != null);

        // Seven legend rows, matching the seven slices that the phone's portfolio pie holds.
        assertEquals(7, ((ViewGroup) main.findViewById(R.id.anlage_portfolio_legend_layout)).getChildCount());
        assertEquals(5, ((ScatterChart) main.findViewById(R.id.anlage_risiko_rendite_scatter_chart)).getData().getDataSetCount());
        ((TabLayout) main.findViewById(R.id.anlagen_tab_layout)).getTabAt(2).select();
        // Selecting the tab at index 2 shows the currency panel and hides the portfolio panel;
        // both visibilities are checked so a panel left showing is caught.
        assertEquals(View.VISIBLE, main.findViewById(R.id.anlagen_waehrungen_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.anlagen_portfolio_layout).getVisibility());
        assertEquals(List.of("78% CHF", "10% EUR", "8% USD", "4% Übrige"), AppHost.texts(main.findViewById(R.id.anlage_waehrungen_legend_layout)));

        // getView with a null convertView builds a fresh row at that position without scrolling: 0
        // is the return, 1 the line chart, 2 the logos and 3 the key figures.
        View rendite = list.getAdapter().getView(0, null, list);
        assertEquals("+5.20%", text(rendite, R.id.anlage_jahresrendite_text));
        assertEquals("Index BVG-Index 40: 5.00%", text(rendite, R.id.anlage_cs_pk_index));
        View chart = list.getAdapter().getView(1, null, list);
        assertEquals(5, ((LineChart) chart.findViewById(R.id.anlagen_rendite_line_chart)).getData().getDataSetByIndex(0).getValues().size());
        assertEquals(TABLET_LOGOS, logos(list.getAdapter().getView(2, null, list).findViewById(R.id.anlagen_vermoegensverwalter_layout)));
        View kennzahlen = list.getAdapter().getView(3, null, list);
        // The tablet's key-figure row shows the pool name without the leading heading word that
        // the phone's layout shows.
        assertEquals(List.of("Anlagepool Prosperita", "112%", "CHF 2'450 Mio."), List.of(text(kennzahlen, R.id.anlagen_kennzahlen_pool),
                text(kennzahlen, R.id.anlagen_kennzahlen_deckungsgrad), text(kennzahlen, R.id.anlagen_kennzahlen_anlagevolumen)));
    }

    /** A return that is not positive gets no "+"; a "Benchmark" index is named as it is. */
    @Test
    public void returnSignAndBenchmarkPhone() {
        AppHost host = new AppHost();
        // The server data is changed before logging in, so the app loads the edited return and
        // index source.
        latestReturn(host, -1.5, "Benchmark");
        MainActivity main = open(host, R.id.navigation_anlagen_phone);
        host.runUntil("return", () -> !text(main, R.id.anlage_jahresrendite_value).isEmpty());
        // -1.5 comes out with two decimals and no "+"; with the source "Benchmark" the label is
        // the source and the rate, not the "Index …:" form.
        assertEquals("-1.50%", text(main, R.id.anlage_jahresrendite_value));
        assertEquals("Benchmark 5.00%", text(main, R.id.anlage_cs_pk_index));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void returnSignAndBenchmarkTablet() {
        AppHost host = new AppHost();
        // Zero is not positive, so it shows as "0.00%" without a sign.
        latestReturn(host, 0.0, "Benchmark");
        MainActivity main = open(host, R.id.navigation_anlagen);
        ListView list = main.findViewById(R.id.anlagen_list);
        host.runUntil("rows", () -> list.getAdapter() != null);
        View rendite = list.getAdapter().getView(0, null, list);
        assertEquals("0.00%", text(rendite, R.id.anlage_jahresrendite_text));
        assertEquals("Benchmark 5.00%", text(rendite, R.id.anlage_cs_pk_index));
    }

    /** Every tab selection reloads the screen from the cached data; the logos keep their order. */
    @Test
    public void reloadKeepsTheLogoOrderPhone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, R.id.navigation_anlagen_phone);
        ViewGroup layout = main.findViewById(R.id.anlagen_vermoegensverwalter_layout);
        host.runUntil("logos", () -> layout.getChildCount() > 0);
        for (int reload = 0; reload < 2; reload++) {
            // Keeps the current first row so the wait below can tell rebuilt rows from the old
            // ones.
            View before = layout.getChildAt(0);
            main.findViewById(R.id.navigation_leistungen_phone).performClick();
            main.findViewById(R.id.navigation_anlagen_phone).performClick();
            // Waiting on the child count alone would pass at once on the old rows; requiring a new
            // first child makes sure the reload has rebuilt the layout.
            host.runUntil("reloaded logos", () -> layout.getChildCount() > 0 && layout.getChildAt(0) != before);
            assertEquals(PHONE_LOGOS, logos(layout));
        }
    }

    // ------------------------------------------------------------ helpers

    private static MainActivity open(AppHost host, int tab) {
        // as on a device, bytes that are no image decode to no bitmap (a name instead of a logo)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Logs in with the fixed test user; the tab id then picks the phone or tablet navigation
        // item.
        MainActivity main = host.logIn("anna", "Anna-2026");
        main.findViewById(tab).performClick();
        return main;
    }

    private static String text(MainActivity main, int id) {
        // Throws a ClassCastException if the id is not a TextView and a NullPointerException if it
        // is not found in this activity.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // The same lookup as above, but within a row view from an adapter rather than in the whole
        // activity.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The asset managers row by row: "logo" for an image, else the name shown. */
    private static List<String> logos(ViewGroup layout) {
        // Each child of layout must be a LinearLayout row, otherwise the cast below fails.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) layout.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                View cell = row.getChildAt(j);
                // Any cell that is not an ImageView is read as a TextView; a row of image, text
                // "N", image gives "logo|N|logo".
                cells.add(cell instanceof ImageView ? "logo" : ((TextView) cell).getText().toString());
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    private static void latestReturn(AppHost host, double aktuell, String indexSource) {
        // Edits the host server's JSON tree in place and must run before logIn; with Gson a
        // missing key returns null, so the chain stops with a NullPointerException.
        JsonObject pool = host.server.data.getAsJsonObject("anlagen").getAsJsonObject("POOL-1");
        pool.getAsJsonObject("Performance").getAsJsonObject("31.12.2025").addProperty("Aktuell", aktuell);
        pool.getAsJsonObject("Kennzahlen").addProperty("BvgIndexSource", indexSource);
    }
}
