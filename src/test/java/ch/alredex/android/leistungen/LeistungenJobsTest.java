/*
 * Robolectric tests cover the benefits, retirement simulation, risk, account movement and pension
 * certificate screens on phone and on the sw600dp-land tablet layout, against the JSON data of an
 * AppHost server. Each test makes its own AppHost and may edit persons' plans in that data through
 * plan, year or addCurrentYear before logging in. It then opens a tab with open, or a screen with
 * start, and waits with runUntil until loaders have filled the views. Static helpers read texts,
 * chart data sets, popup list items and the ages of simulation rows. agesAhead works out the
 * expected ages from a birth date and today's date, so those checks stay true as time passes.
 * Generated documents are checked by searching their PDF bytes for the expected date text.
 */
package ch.alredex.android.leistungen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.phone.documents.GeneratedDocumentActivity;
import ch.alredex.android.phone.leistungen.AltersruecktrittActivity;
import ch.alredex.android.phone.leistungen.KontoActivity;
import ch.alredex.android.phone.leistungen.RisikoleistungActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 19-23: benefits, retirement simulation, risk benefits, account movements, pension certificate. */
@RunWith(AppHost.Runner.class)
public class LeistungenJobsTest {

    /**
     * These birth dates feed agesAhead and must match the persons in the server data, or the
     * expected ages will differ from the rows.
     */
    private static final String ANNA_BIRTH = "1968-05-14";
    private static final String BEAT_BIRTH = "1985-09-03";
    /**
     * This is the fragment tag of the date dialog on generated document screens.
     */
    private static final String DIALOG = "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG";
    /**
     * This formats dates the way the screens show them, for example 2020-06-30 as "30.06.2020".
     */
    private static final DateTimeFormatter CH = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    // ------------------------------------------------------------ job 19: benefits overview

    @Test
    public void benefitsOverviewPhone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        ViewPager pager = main.findViewById(R.id.leistungen_viewpager);
        // The balances and the two charts arrive separately, so the wait needs the card, both
        // chart data objects and the interest chart's two series.
        host.runUntil("balances and charts", () -> main.findViewById(R.id.leistungen_altersguthaben_card).getVisibility() == View.VISIBLE
                && chart(pager, "ALTERSGUTHABEN_CHART").getData() != null && chart(pager, "ZINS_CHART").getData() != null
                && chart(pager, "ZINS_CHART").getData().getDataSetCount() == 2);

        assertEquals("321'000.05", text(main, R.id.leistungen_mein_altersguthaben_value));
        assertEquals("152'000.00", text(main, R.id.leistungen_bvg_value));
        assertEquals("Ohne Zins im Alter 65", text(main, R.id.leistungen_ohne_zins));
        assertEquals("per 31.05.2033", text(main, R.id.leistungen_ohne_zins_per));
        assertEquals("452'817.65", text(main, R.id.leistungen_ohne_zins_value));
        assertEquals("Mit 1.25% Zins im Alter 65", text(main, R.id.leistungen_mit_zins));
        assertEquals("492'271.16", text(main, R.id.leistungen_mit_zins_value));
        // The projection chart plots thousands: the value at 65 with interest, 492'271.16, is the
        // last point of series 1 at about 492.271, within 0.01.
        LineData projection = chart(pager, "ALTERSGUTHABEN_CHART").getData();
        assertEquals(2, projection.getDataSetCount());
        List<?> withInterest = projection.getDataSetByIndex(1).getValues();
        assertEquals(492.271f, ((Entry) withInterest.get(withInterest.size() - 1)).getY(), 0.01f);
        // the phone's interest chart: the last ten years of each series
        LineData zins = chart(pager, "ZINS_CHART").getData();
        assertEquals(List.of("2021-2025", "2017-2026"), List.of(years(zins, 0), years(zins, 1)));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void benefitsOverviewTablet() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        ListView list = main.findViewById(R.id.leistungen_listview);
        // the tab loads when the main screen starts, before it is chosen; its chart shows then too,
        // whichever of the projection and the rate table comes last
        host.runUntil("balances, chart and cards", () -> text(main, R.id.leistungen_list_zins_value).contains("'")
                && ((LineChart) main.findViewById(R.id.leistungen_line_chart)).getData() != null && list.getChildCount() > 0);
        // The tab is clicked only after its content has loaded in the background.
        main.findViewById(R.id.navigation_leistungen).performClick();

        assertEquals("321'000.05", text(main, R.id.leistungen_list_mein_altersguthaben_value));
        assertEquals("152'000.00", text(main, R.id.leistungen_list_bvg_value));
        assertEquals(2, ((LineChart) main.findViewById(R.id.leistungen_line_chart)).getData().getDataSetCount());
        // the interest card: five years, then ten from the years choice
        View card = list.getChildAt(0);
        LineChart zins = card.findViewById(R.id.leistungen_zins_line_chart);
        assertEquals("2022-2026", years(zins.getData(), 1));
        card.findViewById(R.id.leistungen_zins_jahre).performClick();
        // The years choice opens as a popup, and item 1 of its list is the ten-year entry.
        ListView choice = popupList();
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 0);
        // Series 1 of the interest chart widens from 2022-2026 to 2017-2026.
        assertEquals("2017-2026", years(zins.getData(), 1));
        assertEquals("10 Jahre", text(card, R.id.leistungen_zins_jahre));
    }

    // ------------------------------------------------------------ job 20: retirement simulation

    @Test
    public void retirementSimulationPhone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        AltersruecktrittActivity simulation = start(host, main, R.id.leistungen_altersruecktritt, AltersruecktrittActivity.class);
        ViewGroup rente = simulation.findViewById(R.id.altersruecktritt_rente);
        host.runUntil("pension rows", () -> rente.getChildCount() > 0);

        // The rows must show exactly the ages whose month-end date is still ahead, counted from
        // age 65 down.
        assertEquals(agesAhead(ANNA_BIRTH), ages(rente));
        assertEquals(List.of("Im Alter 65", "am 31.05.2033", "*6.00%", "29'536"), AppHost.texts(rente.getChildAt(0)));
        assertEquals("Projektionszins: 1.25%", text(simulation, R.id.altersruecktritt_projektionszins));
        assertEquals(View.VISIBLE, simulation.findViewById(R.id.altersruecktritt_video_card).getVisibility());

        SeekBar simulationRate = simulation.findViewById(R.id.altersruecktritt_projektionszins_seek_bar);
        // The slider is enabled only once the simulation data has arrived.
        host.runUntil("slider enabled", simulationRate::isEnabled);
        // before its data has come, the rate can't be moved
        assertFalse(Robolectric.buildActivity(AltersruecktrittActivity.class).create().get()
                .findViewById(R.id.altersruecktritt_projektionszins_seek_bar).isEnabled());
        // Progress 8 is shown as a 2.0% rate, and the rows reload with the higher pension.
        slide(simulationRate, 8);
        assertEquals("Projektionszins: 2.0%", text(simulation, R.id.altersruecktritt_projektionszins));
        host.runUntil("pension at 2%", () -> rente.getChildCount() > 0 && AppHost.texts(rente.getChildAt(0)).contains("31'052"));
        ((TabLayout) simulation.findViewById(R.id.altersruecktritt_tab_layout)).getTabAt(1).select();
        ViewGroup kapital = simulation.findViewById(R.id.altersruecktritt_kapitalbezug);
        assertEquals(View.GONE, rente.getVisibility());
        assertEquals(View.VISIBLE, kapital.getVisibility());
        assertEquals(List.of("Im Alter 65", "am 31.05.2033", "*6.00%", "517'526"), AppHost.texts(kapital.getChildAt(0)));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void retirementSimulationTablet() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen);
        ViewGroup table = main.findViewById(R.id.leistungen_layout);
        // The first age row is child 2 of the table, so more than two children means data rows
        // exist.
        host.runUntil("table", () -> table.getChildCount() > 2);
        ((TabLayout) main.findViewById(R.id.leistungen_tab_layout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.leistungen_altersguthaben_list).getVisibility());

        assertEquals(agesAhead(ANNA_BIRTH), ages(table));
        // On the tablet each row also carries the capital, 492'271, next to the pension.
        assertEquals(List.of("Im Alter 65 (31.05.2033)", "*6.00%", "29'536", "492'271"), AppHost.texts(table.getChildAt(2)));
        assertEquals("492'271.16", text(main, R.id.leistungen_list_zins_value));

        // Tapping the rate text shows the slider.
        main.findViewById(R.id.leistungen_list_zins_part2).performClick();
        SeekBar rate = main.findViewById(R.id.altersruecktritt_projektionszins_seek_bar);
        assertEquals(View.VISIBLE, rate.getVisibility());
        host.runUntil("slider enabled", rate::isEnabled); // a user can't move it before
        slide(rate, 8);
        // The total with interest is reloaded for 2% and is shown to the cent.
        host.runUntil("table at 2%", () -> text(main, R.id.leistungen_list_zins_value).equals("517'526.02"));
        assertEquals(" (2.00%) ", text(main, R.id.leistungen_list_zins_part2));
        assertEquals(List.of("Im Alter 65 (31.05.2033)", "*6.00%", "31'052", "517'526"), AppHost.texts(table.getChildAt(2)));

        host.server.maintenance = true; // a failed reload leaves the rate free to change
        // With the server in maintenance, the reload from this slide fails. The slider must be
        // enabled again and the loading indicator hidden.
        slide(rate, 4);
        host.runUntil("slider after the failed reload", rate::isEnabled);
        assertEquals(View.GONE, main.findViewById(R.id.altersruecktritt_projektionszins_loading).getVisibility());
    }

    // ------------------------------------------------------------ job 21: risk benefits

    @Test
    public void riskBenefitsPhone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        RisikoleistungActivity risk = start(host, main, R.id.leistungen_risikoleistung, RisikoleistungActivity.class);
        // The wait ends once the first of the five values has text.
        host.runUntil("pensions", () -> !text(risk, R.id.leistungen_invaliditaet).isEmpty());
        assertEquals(ANNA_RISK, risks(risk.getWindow().getDecorView()));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void riskBenefitsTablet() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen);
        ListView list = main.findViewById(R.id.leistungen_listview);
        host.runUntil("cards", () -> list.getAdapter() != null);
        // Adapter position 1 is the risk card. Its view is built directly from the adapter, so it
        // is read whether or not it is on screen.
        assertEquals(ANNA_RISK, risks(list.getAdapter().getView(1, null, list)));
    }

    /**
     * The values follow the order of the five ids that risks reads, on both layouts.
     */
    private static final List<String> ANNA_RISK = List.of("36'616.00", "21'969.60", "17'721.76", "7'323.20", "5'907.25");

    // ------------------------------------------------------------ job 22: account movements

    @Test
    public void accountMovementsPhone() {
        AppHost host = new AppHost();
        // the inactive plan alone has a withdrawal in 2025; the active plan's figures come first
        year(plan(host, "anna", "P-0950"), "2025").addProperty("einAusbau", -2000);
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        // The wait also needs the loaders to have stopped, so the account screen opens with every
        // plan's movements loaded.
        host.runUntil("account button", () -> main.findViewById(R.id.leistungen_konto).getVisibility() == View.VISIBLE
                && !androidx.loader.app.LoaderManager.getInstance(main).hasRunningLoaders());
        KontoActivity konto = start(host, main, R.id.leistungen_konto, KontoActivity.class);
        ViewGroup rows = konto.findViewById(R.id.konto_historisch_layout);
        host.runUntil("movements", () -> rows.getChildCount() > 0);

        assertEquals("2025", text(konto, R.id.konto_year_text));
        assertEquals(List.of("Altersguthaben am Jahresanfang", "298'552.01", "Einkäufe und Vorbezüge", "-2'000.00",
                "Sparbeiträge", "16'477.00", "Zins", "5'971.04", "Altersguthaben am Jahresende", "321'000.05"), AppHost.texts(rows));
        // 2025 is the newest year offered, so there is no next year.
        assertFalse(konto.findViewById(R.id.konto_next_year_button).isEnabled());

        konto.findViewById(R.id.konto_prev_year_button).performClick();
        assertEquals("2024", text(konto, R.id.konto_year_text));
        // 2024 adds up: 275'867.98 + 16'477.00 + 6'207.03 = 298'552.01, which is the start balance
        // of 2025. This year has no purchase row.
        assertEquals(List.of("Altersguthaben am Jahresanfang", "275'867.98", "Sparbeiträge", "16'477.00",
                "Zins", "6'207.03", "Altersguthaben am Jahresende", "298'552.01"), AppHost.texts(rows));
        assertTrue(konto.findViewById(R.id.konto_next_year_button).isEnabled());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void accountMovementsTablet() {
        AppHost host = new AppHost();
        // a gap in the plan's years before 2020, and 2019 only in the inactive plan
        JsonObject none = new JsonObject();
        none.addProperty("sparbeitrag", 0);
        none.addProperty("einAusbau", 0);
        // The active plan gets 2018 while it has no 2019, and the inactive plan alone gets 2019.
        plan(host, "anna", "P-1001").getAsJsonObject("konto").getAsJsonObject("jahre").add("2018", none);
        plan(host, "anna", "P-0950").getAsJsonObject("konto").getAsJsonObject("jahre").add("2019", none.deepCopy());
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_konto);
        ListView list = main.findViewById(R.id.konto_list);
        host.runUntil("movements and video row", () -> main.findViewById(R.id.konto_historisch_card).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.konto_altersguthaben_layout).getVisibility() == View.VISIBLE && list.getChildCount() == 2);

        assertEquals("Kontobewegungen 2025", text(main, R.id.konto_jahr_title));
        assertEquals("321'000.05", text(main, R.id.konto_mein_altersguthaben_value));
        main.findViewById(R.id.konto_year_button).performClick();
        ListView years = popupList();
        // 2019 is missing from the choice, so a year found only in the inactive plan is not
        // offered, while 2018 is.
        assertEquals(List.of("2025", "2024", "2023", "2022", "2021", "2020", "2018"), items(years));
        // Position 3 of the newest-first list is 2022.
        years.performItemClick(years.getAdapter().getView(3, null, years), 3, 0);
        assertEquals("Kontobewegungen 2022", text(main, R.id.konto_jahr_title));
        List<String> rows = AppHost.texts(main.findViewById(R.id.konto_historisch_grid_layout));
        // The first two texts of the grid are skipped. The rest add up: 223'959.12 + 15'000.00 +
        // 13'731.00 + 2'239.59 = 254'929.71.
        assertEquals(List.of("Altersguthaben am Jahresanfang", "223'959.12", "Einkäufe und Vorbezüge", "15'000.00",
                "Sparbeiträge", "13'731.00", "Zins", "2'239.59", "Altersguthaben am Jahresende", "254'929.71"), rows.subList(2, rows.size()));
        main.findViewById(R.id.konto_prev_year_button).performClick();
        assertEquals("Kontobewegungen 2021", text(main, R.id.konto_jahr_title));
        main.findViewById(R.id.konto_prev_year_button).performClick();
        main.findViewById(R.id.konto_prev_year_button).performClick(); // over the gap
        // From 2020 one more step back lands on 2018, and the oldest year disables the previous
        // button.
        assertEquals("Kontobewegungen 2018", text(main, R.id.konto_jahr_title));
        assertFalse(main.findViewById(R.id.konto_prev_year_button).isEnabled());

        // the account video row: poster and play button, then the video
        View video = list.getChildAt(1);
        assertTrue(AppHost.texts(video).contains("So funktioniert Ihr Konto"));
        // Playing swaps the poster image for the video view.
        video.findViewById(R.id.konto_video_play_button).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.konto_video_view).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.konto_thumbnail_image).getVisibility());
    }

    // ------------------------------------------------------------ job 23: pension certificate

    @Test
    public void pensionCertificatePhone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        GeneratedDocumentActivity document = start(host, main, R.id.leistungen_vorsorgeausweis, GeneratedDocumentActivity.class);
        // The expected date is today in the Zurich time zone.
        assertCertificate(host, document, LocalDate.now(ZoneId.of("Europe/Zurich")));
        assertTrue(AppHost.texts(document.getWindow().getDecorView()).contains("Teilen"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void pensionCertificateTablet() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen);
        ListView list = main.findViewById(R.id.leistungen_listview);
        host.runUntil("cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // With three cards, position 2 is the certificate, which opens its own screen even on the
        // tablet.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        host.runUntil("certificate screen", () -> host.current(GeneratedDocumentActivity.class) != null);
        assertCertificate(host, host.current(GeneratedDocumentActivity.class), LocalDate.now(ZoneId.of("Europe/Zurich")));
    }

    /**
     * The reference date: the certificate from the document list opens with a date the dialog
     * changes within insurance start..today; the yearly statement (past years) offers year-ends
     * up to last year only.
     */
    @Test
    public void certificateDateDialogRangeAndPastYears() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_documents_phone);
        GeneratedDocumentActivity certificate = openGeneratedDocument(host, main, 0);
        DatePicker picker = changeDate(host, certificate);
        // The lower bound is the insurance start in the server data, and the upper bound is today
        // in the default time zone.
        assertEquals("01.04.2009", date(picker.getMinDate()));
        assertEquals(LocalDate.now().format(CH), date(picker.getMaxDate()));
        picker.updateDate(2020, Calendar.JUNE, 30);
        // Confirming regenerates the certificate for 30 June 2020.
        AppHost.press(AppHost.shown(certificate, DIALOG), DialogInterface.BUTTON_POSITIVE);
        assertCertificate(host, certificate, LocalDate.of(2020, 6, 30));
        assertEquals("Vorsorgeausweis per 30.06.2020", text(certificate, R.id.generated_document_per));
        certificate.finish();

        GeneratedDocumentActivity statement = openGeneratedDocument(host, main, 1);
        picker = changeDate(host, statement);
        int lastYear = LocalDate.now().getYear() - 1;
        // For the statement both bounds are year ends: the end of the insurance start year, and
        // the end of last year.
        assertEquals("31.12.2009", date(picker.getMinDate()));
        assertEquals("31.12." + lastYear, date(picker.getMaxDate()));
        // The statement's picker opens on the end of last year.
        assertEquals(List.of(lastYear, Calendar.DECEMBER, 31), List.of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2021, Calendar.MARCH, 15);
        // A day set on the picker at once becomes December 31 of its year, before any button is
        // pressed.
        assertEquals(List.of(2021, Calendar.DECEMBER, 31), List.of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    // ------------------------------------------------------------ rules

    /** Beat is 41 this year: the server projects every age to 65, the lists start at 58. */
    @Test
    public void simulationRowsStartAt58Phone() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "beat", "Beat-2026", R.id.navigation_leistungen_phone);
        AltersruecktrittActivity simulation = start(host, main, R.id.leistungen_altersruecktritt, AltersruecktrittActivity.class);
        ViewGroup rente = simulation.findViewById(R.id.altersruecktritt_rente);
        host.runUntil("pension rows", () -> rente.getChildCount() > 0);
        // Both the pension list and the capital list must show the same ages.
        assertEquals(agesAhead(BEAT_BIRTH), ages(rente));
        assertEquals(agesAhead(BEAT_BIRTH), ages(simulation.findViewById(R.id.altersruecktritt_kapitalbezug)));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void simulationRowsStartAt58Tablet() {
        AppHost host = new AppHost();
        MainActivity main = open(host, "beat", "Beat-2026", R.id.navigation_leistungen);
        ViewGroup table = main.findViewById(R.id.leistungen_layout);
        host.runUntil("table", () -> table.getChildCount() > 2);
        // The tablet table follows the same age rule.
        assertEquals(agesAhead(BEAT_BIRTH), ages(table));
    }

    /** A movement of the current year is not offered: the newest year is last year. */
    @Test
    public void accountOffersOnlyYearsBeforeTheCurrentPhone() {
        AppHost host = new AppHost();
        // An entry for today's year is added to the active plan, yet the newest year shown stays
        // 2025.
        addCurrentYear(plan(host, "anna", "P-1001"));
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        host.runUntil("account button", () -> main.findViewById(R.id.leistungen_konto).getVisibility() == View.VISIBLE);
        KontoActivity konto = start(host, main, R.id.leistungen_konto, KontoActivity.class);
        host.runUntil("movements", () -> ((ViewGroup) konto.findViewById(R.id.konto_historisch_layout)).getChildCount() > 0);
        assertEquals("2025", text(konto, R.id.konto_year_text));
        assertFalse(konto.findViewById(R.id.konto_next_year_button).isEnabled());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void accountOffersOnlyYearsBeforeTheCurrentTablet() {
        AppHost host = new AppHost();
        // Here the current year is added to the inactive plan, and it is missing from the choice
        // too.
        addCurrentYear(plan(host, "anna", "P-0950"));
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_konto);
        host.runUntil("movements", () -> main.findViewById(R.id.konto_historisch_card).getVisibility() == View.VISIBLE);
        assertEquals("Kontobewegungen 2025", text(main, R.id.konto_jahr_title));
        main.findViewById(R.id.konto_year_button).performClick();
        assertEquals(List.of("2025", "2024", "2023", "2022", "2021", "2020"), items(popupList()));
    }

    /** With movements of the current year only, the benefits screen offers no account button. */
    @Test
    public void noAccountButtonWithoutPastYears() {
        AppHost host = new AppHost();
        JsonObject plan = plan(host, "beat", "P-2001");
        // Beat's plan is left with only a current year entry.
        plan.getAsJsonObject("konto").add("jahre", new JsonObject());
        addCurrentYear(plan);
        MainActivity main = open(host, "beat", "Beat-2026", R.id.navigation_leistungen_phone);
        // The wait needs the loaders to have stopped, so GONE means no button rather than data
        // still loading.
        host.runUntil("benefits loaded", () -> main.findViewById(R.id.leistungen_altersguthaben_card).getVisibility() == View.VISIBLE
                && !main.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(View.GONE, main.findViewById(R.id.leistungen_konto).getVisibility());
    }

    /** An inactive plan whose movements fail to load is left out; the active plan's still show. */
    @Test
    public void accountSkipsAnInactivePlanThatFails() {
        AppHost host = new AppHost();
        // Removing "konto" makes the inactive plan's movements fail to load.
        plan(host, "anna", "P-0950").remove("konto");
        MainActivity main = open(host, "anna", "Anna-2026", R.id.navigation_leistungen_phone);
        host.runUntil("account button", () -> main.findViewById(R.id.leistungen_konto).getVisibility() == View.VISIBLE);
        KontoActivity konto = start(host, main, R.id.leistungen_konto, KontoActivity.class);
        ViewGroup rows = konto.findViewById(R.id.konto_historisch_layout);
        host.runUntil("movements", () -> rows.getChildCount() > 0);
        assertEquals(View.GONE, konto.findViewById(R.id.konto_error_view).getVisibility());
        // The last text is the active plan's end balance, and no error view is shown.
        assertEquals("321'000.05", AppHost.texts(rows).get(AppHost.texts(rows).size() - 1));
    }

    // ------------------------------------------------------------ helpers

    private static MainActivity open(AppHost host, String user, String password, int tab) {
        MainActivity main = host.logIn(user, password);
        // The tab click comes right after login. Callers wait for its content themselves.
        main.findViewById(tab).performClick();
        return main;
    }

    /** Taps the button and waits for the screen it opens. */
    private static <T extends Activity> T start(AppHost host, Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        // The screen's simple name is the label of the wait.
        host.runUntil(screen.getSimpleName(), () -> host.current(screen) != null);
        return host.current(screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static LineChart chart(ViewPager pager, String tag) {
        // Each chart is found by its tag anywhere in the pager's pages.
        return pager.findViewWithTag(tag);
    }

    /** First and last year of a data set of an interest chart, as "from-to". */
    private static String years(LineData data, int set) {
        List<?> values = data.getDataSetByIndex(set).getValues();
        // Only the first and last entries are read and their x values are cut to int, so a series
        // from 2017.0 to 2026.0 gives "2017-2026".
        return (int) ((Entry) values.get(0)).getX() + "-"
                + (int) ((Entry) values.get(values.size() - 1)).getX();
    }

    /** Ages 65 down to 58 whose month-end date (birth date plus the age) is still ahead. */
    private static List<Integer> agesAhead(String birth) {
        List<Integer> ages = new ArrayList<>();
        for (int age = 65; age >= 58; age--) {
            // For Anna, 1968-05-14 plus 65 years is 2033-05-14, and its month end is 31.05.2033,
            // as the rows show.
            LocalDate date = LocalDate.parse(birth).plusYears(age);
            // The month end must be after today. Every age from 65 to 58 is checked, and the list
            // keeps descending order.
            if (date.withDayOfMonth(date.lengthOfMonth()).isAfter(LocalDate.now())) {
                ages.add(age);
            }
        }
        return ages;
    }

    /** The ages of the rows ("Im Alter 65 ..."), top down, shown or not. */
    private static List<Integer> ages(View view) {
        List<Integer> ages = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Im Alter ")) {
            // substring(9) drops "Im Alter ", and the number ends at the next space, so "Im Alter
            // 65 (31.05.2033)" gives 65.
            ages.add(Integer.parseInt(((TextView) view).getText().toString().substring(9).split(" ")[0]));
        }
        // Recursion covers every child, shown or hidden, which is how the capital list can be read
        // while its tab is not selected.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ages.addAll(ages(((ViewGroup) view).getChildAt(i)));
        }
        return ages;
    }

    /** Moves the slider as a user does: dragging to progress, then letting go. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone is not a touch, so the listener's onStopTrackingTouch is called as on
        // release, and code that acts on release runs.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static List<String> risks(View root) {
        List<String> values = new ArrayList<>();
        for (int id : new int[]{R.id.leistungen_invaliditaet, R.id.leistungen_partner_vor, R.id.leistungen_partner_nach,
                R.id.leistungen_waisen_vor, R.id.leistungen_waisen_nach}) {
            values.add(text(root, id));
        }
        return values;
    }

    private static ListView popupList() {
        // The newest popup window from the shadow application is used, with the first ListView in
        // its content.
        return AppHost.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The items are compared as their String.valueOf texts.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static JsonObject plan(AppHost host, String user, String oid) {
        for (JsonElement person : host.server.data.getAsJsonArray("persons")) {
            // Persons with a JSON null username are skipped. If no plan matches, the
            // AssertionError names the user and the oid.
            if (!person.getAsJsonObject().get("username").isJsonNull()
                    && person.getAsJsonObject().get("username").getAsString().equals(user)) {
                for (JsonElement plan : person.getAsJsonObject().getAsJsonArray("plans")) {
                    if (plan.getAsJsonObject().get("oid").getAsString().equals(oid)) {
                        return plan.getAsJsonObject();
                    }
                }
            }
        }
        throw new AssertionError(user + " " + oid);
    }

    private static JsonObject year(JsonObject plan, String year) {
        // The year key is the year as text, such as "2025".
        return plan.getAsJsonObject("konto").getAsJsonObject("jahre").getAsJsonObject(year);
    }

    private static void addCurrentYear(JsonObject plan) {
        JsonObject year = new JsonObject();
        year.addProperty("sparbeitrag", 1000);
        year.addProperty("einAusbau", 0);
        // The key is today's year as text, so the entry always belongs to the current year.
        plan.getAsJsonObject("konto").getAsJsonObject("jahre").add(String.valueOf(LocalDate.now().getYear()), year);
    }

    /** Waits for the PDF and checks it is Anna's certificate for that date. */
    private static void assertCertificate(AppHost host, GeneratedDocumentActivity document, LocalDate date) {
        PDFView pdf = document.findViewById(R.id.pdfview);
        // The wait needs the PDF layout visible and the file text to hold the date in dd.MM.yyyy
        // form, because the file can change after the layout shows.
        host.runUntil("certificate of " + date, () -> document.findViewById(R.id.generated_document_pdf_layout).getVisibility() == View.VISIBLE
                && pdf.getFile() != null && content(pdf).contains("Vorsorgeausweis per " + date.format(CH)));
        assertTrue(content(pdf).contains("Anna Muster"));
        assertEquals("Vorsorgeausweis", document.getSupportActionBar().getTitle().toString());
    }

    private static String content(PDFView pdf) {
        try {
            // ISO-8859-1 decodes every byte, so the plain text in the PDF can be searched.
            return new String(Files.readAllBytes(pdf.getFile().toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a personal generated document in the phone's document list. */
    private static GeneratedDocumentActivity openGeneratedDocument(AppHost host, MainActivity main, int child) {
        ExpandableListView list = main.findViewById(R.id.document_listview);
        // Group 0 must be expanded, or the flat position of its child does not exist.
        host.runUntil("documents", () -> list.getExpandableListAdapter() != null && list.isGroupExpanded(0));
        // The list itself is passed as the clicked view, so the row does not need to be on screen.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
        host.runUntil("generated document", () -> host.current(GeneratedDocumentActivity.class) != null
                && host.current(GeneratedDocumentActivity.class).findViewById(R.id.generated_document_change).getVisibility() == View.VISIBLE);
        return host.current(GeneratedDocumentActivity.class);
    }

    private static DatePicker changeDate(AppHost host, FragmentActivity document) {
        document.findViewById(R.id.generated_document_change).performClick();
        host.runUntil("date dialog", () -> AppHost.shown(document, DIALOG) != null);
        DialogFragment dialog = AppHost.shown(document, DIALOG);
        // The picker is taken from the dialog's own window, not the activity's.
        return AppHost.find(dialog.getDialog().getWindow().getDecorView(), DatePicker.class);
    }

    private static String date(long millis) {
        // Millis are formatted in the default time zone, the same zone LocalDate.now uses in the
        // callers.
        return new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY).format(new java.util.Date(millis));
    }
}
