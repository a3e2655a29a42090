/*
 * Robolectric tests for the pension tools reached from the dashboard: the pension-to-salary check,
 * the buy-in calculator, the home-ownership calculator and the web-app screen, on phone and tablet
 * layouts, followed by the rules behind them. Each test begins with dashboard, which starts a new
 * AppHost, logs in, waits for the ratio and then puts a recording proxy in place of DataManager's
 * server interface, so every later call lands in calls and still reaches the server. Tests then
 * open a screen with open or openTabletTool, wait for its loaders with settle, move sliders and
 * pick entries from drop-down lists. They compare what is shown with values recomputed from
 * BasicData and DataManager, and the recorded request bodies with expected JSON. Activities the
 * app starts are read from Robolectric's queue through started and startedWizard.
 */
package ch.alredex.android.rechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.EinkaufsrechnerPostData;
import ch.alredex.android.data.WefPostData;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;
import ch.alredex.android.phone.rechner.wefrechner.WefrechnerPhoneActivity;
import ch.alredex.android.phone.vorsorgecheck.VorsorgecheckPhoneActivity;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;
import ch.alredex.android.tablet.rechner.wefrechner.WefrechnerActivity;
import ch.alredex.android.tablet.vorsorgecheck.VorsorgecheckActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs 29-31 and 33: Vorsorgecheck, buy-in and home-ownership calculators, Rente oder Kapital,
 * on phone and tablet, then the rules they rest on.
 */
@RunWith(AppHost.Runner.class)
public class RechnerJobsTest {

    /**
     * The current calendar year, which the tax requests are expected to carry; read once when the
     * class is initialised.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Set anew by dashboard at the start of each test; the instance helpers read it from here.
     */
    private AppHost host;
    /** The app's calls to its server interface: method name, then the arguments. */
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();

    // ------------------------------------------------------------------ job 29: Vorsorgecheck

    @Test
    public void vorsorgecheckOnPhoneShowsTheRatioBandAndLeadsToTheBuyInCalculator() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        // open clicks the dashboard entry and waits until the activity of that class is current.
        VorsorgecheckPhoneActivity check = open(VorsorgecheckPhoneActivity.class, main, R.id.dashboard_vorsorgecheck);
        host.runUntil("ratio", () -> text(check, R.id.vorsorgecheck_value).length() > 0);

        double ratio = DataManager.getInstance().getRenteLohnRatio(); // anna's answer from renteLohnRatio, about 0.5
        // Formats the ratio with the app's own percent formatter, so the check does not depend on
        // how the app rounds or writes percentages.
        assertEquals(NumberFormatters.getPercentFormatter().format(ratio), text(check, R.id.vorsorgecheck_value));
        // A ratio of about 0.5 falls below 0.6, the lowest band in ratioBands.
        assertEquals("Ihr Vorsorgegrad ist zu tief.", text(check, R.id.vorsorgecheck_status_text1));
        assertEquals(getString(R.string.vorsorgecheck_handlung_lebenspartner), text(check, R.id.vorsorgecheck_handlung_text2));

        // The link to the buy-in calculator finishes the check screen before the calculator
        // starts.
        check.findViewById(R.id.vorsorgecheck_einkaufsrechner).performClick();
        assertTrue(check.isFinishing());
        host.runUntil("buy-in calculator", () -> host.current(EinkaufsrechnerPhoneActivity.class) != null);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void vorsorgecheckOnTabletShowsTheRatioBandAndLeadsToTheBuyInCalculator() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        VorsorgecheckActivity check = open(VorsorgecheckActivity.class, main, R.id.dashboard_vorsorgecheck);
        host.runUntil("ratio", () -> text(check, R.id.vorsorgecheck_value).length() > 0);

        assertEquals(NumberFormatters.getPercentFormatter().format(DataManager.getInstance().getRenteLohnRatio()),
                text(check, R.id.vorsorgecheck_value));
        assertEquals("Sie können Ihren gewohnten Lebensstandard im Alter nicht halten.", text(check, R.id.vorsorgecheck_status_text2));
        assertEquals(getString(R.string.vorsorgecheck_handlung_eroeffnen_saeule3a), text(check, R.id.vorsorgecheck_handlung_text4));

        // the calculator's first load fails and its retry succeeds
        Field cached = DataManager.class.getDeclaredField("basicData");
        // Clearing DataManager's cached basic data makes the calculator fetch it from the server
        // instead of reusing it.
        cached.setAccessible(true);
        cached.set(DataManager.getInstance(), null);
        // Removing the first plan's basicData from the server data makes that fetch fail; it is
        // put back before the retry.
        JsonObject plan = host.server.data.getAsJsonArray("persons").get(0).getAsJsonObject()
                .getAsJsonArray("plans").get(0).getAsJsonObject();
        JsonElement basicData = plan.remove("basicData");
        check.findViewById(R.id.vorsorgecheck_einkaufsrechner).performClick();
        assertTrue(check.isFinishing());
        host.runUntil("buy-in calculator", () -> host.current(EinkaufsrechnerActivity.class) != null);
        EinkaufsrechnerActivity calc = host.current(EinkaufsrechnerActivity.class);
        // The error view shows after the failed load; try again requests once more with the data
        // restored, and the view hides once the maximum shows.
        host.runUntil("error view", () -> calc.findViewById(R.id.einkaufsrechner_error_view).getVisibility() == View.VISIBLE);
        plan.add("basicData", basicData);
        calc.findViewById(R.id.einkaufsrechner_try_again).performClick();
        host.runUntil("calculator", () -> text(calc, R.id.einkaufsrechner_maxeinkauf).length() > 0);
        assertEquals(View.GONE, calc.findViewById(R.id.einkaufsrechner_error_view).getVisibility());
    }

    // ------------------------------------------------------------------ job 30: buy-in calculator

    @Test
    public void buyInOnPhoneShowsTaxSavingAndPensionIncreaseAndOpensTheApplication() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        data.setEinkaufSummeMax(40500); // a maximum with steps of 1000
        EinkaufsrechnerPhoneActivity calc = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        settle(calc);
        // With no drag the slider starts at the top, and the top shows the maximum itself, 40'500,
        // not the last whole step 40'000.
        assertEquals("40'500.-", text(calc, R.id.einkaufsrechner_maxeinkauf));
        assertEquals("40'500.-", text(calc, R.id.einkaufsrechner_einkaufsbetrag));

        // Above 10'000 and up to 100'000 the step is 1000; progress 0 is already one step, so
        // progress 3 is the fourth step, (3 + 1) × 1000 = 4'000.
        drag(calc.findViewById(R.id.einkaufsrechner_einkaufsbetrag_seekbar), 3);
        settle(calc);
        assertEquals("4'000.-", text(calc, R.id.einkaufsrechner_einkaufsbetrag));
        // The new balance is the current retirement assets plus the buy-in amount.
        assertEquals(currency(data.getAltersguthaben() + 4000), text(calc, R.id.einkaufsrechner_alterguthaben_neu));
        // last gives the arguments of the most recent recorded call; the first is the request body
        // object.
        EinkaufsrechnerPostData tax = (EinkaufsrechnerPostData) last("getSteuerersparnis").get(0);
        // Expected body: postcode 8001, partnership 2 for married, no children, taxable income
        // 118000 as prefilled, purchase 4000, denomination 0 for none.
        assertEquals(json("{zip:'8001', partnership:2, year:" + YEAR + ", numChildren:0, taxableIncome:118000,"
                + " amountPurchase:4000, denomination:0}"), new Gson().toJsonTree(tax));
        // The shown saving must equal what DataManager returns for the same body.
        assertEquals(currency(DataManager.getInstance().getSteuerersparnis(tax)), text(calc, R.id.einkaufsrechner_steuerersparnis));
        // The pension request carries the plan id and the amount as a string.
        assertEquals(List.of("P-1001", "4000"), last("getEinkaufsData"));
        // The increase shown is the pension returned for the amount minus the current retirement
        // pension.
        assertEquals(currency(DataManager.getInstance().getEinkaufsData(4000) - data.getRenteAlter()),
                text(calc, R.id.einkaufsrechner_rentenerhoehung));

        calc.findViewById(R.id.einkaufsrechner_antrag).performClick();
        // The application opens the wizard with its type and the chosen amount as extras, and the
        // calculator finishes.
        Intent wizard = startedWizard();
        assertEquals("Einkauf", wizard.getStringExtra("wizardType"));
        assertEquals(4000d, wizard.getDoubleExtra("einkaufBetrag", 0), 0);
        assertTrue(calc.isFinishing());
    }

    @Test
    public void buyInOnPhoneKeepsTheInputsWhenSavingIsOn() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        EinkaufsrechnerPhoneActivity calc = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        // With the save switch on, the typed income and the chosen denomination survive closing
        // the calculator and are sent again by the reopened one.
        settle(calc);
        ((CompoundButton) calc.findViewById(R.id.einaufsrechner_speichern)).setChecked(true);
        ((TextView) calc.findViewById(R.id.einkaufsrechner_steuerbares_einkommen)).setText("95000");
        // Entry 1 of the denomination list is the reformed one, sent as code 2.
        choose(calc.findViewById(R.id.einkaufsrechner_konfession), 1);
        settle(calc);
        shadowOf(calc).clickMenuItem(R.id.menu_close);
        assertTrue(calc.isFinishing());

        EinkaufsrechnerPhoneActivity again = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        settle(again);
        // The reopened screen shows the stored inputs, and its first request already uses them.
        assertEquals("95000", text(again, R.id.einkaufsrechner_steuerbares_einkommen));
        assertEquals("Reformiert", text(again, R.id.einkaufsrechner_konfession));
        assertTrue(((CompoundButton) again.findViewById(R.id.einaufsrechner_speichern)).isChecked());
        JsonObject tax = sent("getSteuerersparnis");
        assertEquals(95000, tax.get("taxableIncome").getAsInt());
        assertEquals(2, tax.get("denomination").getAsInt());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void buyInOnTabletShowsTaxSavingAndPensionIncreaseAndOpensTheApplication() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        data.setZivilstand("verheiratet"); // the profile's form of the status
        // Opens the tool from its entry in the tablet dashboard list rather than from a dashboard
        // button.
        EinkaufsrechnerActivity calc = openTabletTool(EinkaufsrechnerActivity.class, main, 2);
        settle(calc);
        // Without a drag the amount stays at the maximum, so each figure below is computed for
        // max.
        double max = data.getEinkaufSummeMax();
        assertEquals(currency(max), text(calc, R.id.einkaufsrechner_maxeinkauf));
        assertEquals(currency(data.getAltersguthaben() + max), text(calc, R.id.einkaufsrechner_alterguthaben_neu));
        // The amount is sent as an int string, so the expected value cuts max to a whole number
        // the same way.
        assertEquals(List.of("P-1001", String.valueOf((int) max)), last("getEinkaufsData"));
        assertEquals(currency(DataManager.getInstance().getEinkaufsData((int) max) - data.getRenteAlter()),
                text(calc, R.id.einkaufsrechner_rentenerhoehung));
        // The lower-case stored status is shown with its capitalised display text.
        assertEquals("Verheiratet", text(calc, R.id.einkaufsrechner_zivilstand));

        // Entry 4 is sent as denomination 1.
        choose(calc.findViewById(R.id.einkaufsrechner_konfession), 4); // "Andere"
        settle(calc);
        EinkaufsrechnerPostData tax = (EinkaufsrechnerPostData) last("getSteuerersparnis").get(0);
        assertEquals(json("{zip:'8001', partnership:2, year:" + YEAR + ", numChildren:0, taxableIncome:118000,"
                + " amountPurchase:" + max + ", denomination:1}"), new Gson().toJsonTree(tax));
        assertEquals(currency(DataManager.getInstance().getSteuerersparnis(tax)), text(calc, R.id.einkaufsrechner_steuerersparnis));
        ((CompoundButton) calc.findViewById(R.id.einaufsrechner_quellensteuer)).setChecked(true);
        // With source taxation switched on no saving is shown, only a dash.
        assertEquals("-", text(calc, R.id.einkaufsrechner_steuerersparnis));

        calc.findViewById(R.id.einkaufsrechner_antrag).performClick();
        Intent wizard = startedWizard();
        assertEquals("Einkauf", wizard.getStringExtra("wizardType"));
        assertEquals(max, wizard.getDoubleExtra("einkaufBetrag", 0), 0);
    }

    // ------------------------------------------------------------------ job 31: home ownership

    @Test
    public void homeOwnershipOnPhoneShowsTaxAndPensionForWithdrawalAndPledgeAndOpensTheApplication() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        // before its basic data has come, the tabs switch without an amount
        WefrechnerPhoneActivity early = Robolectric.buildActivity(WefrechnerPhoneActivity.class).create().get();
        ((TabLayout) early.findViewById(R.id.wefrechner_bezug_tab_layout)).getTabAt(1).select();
        ((TabLayout) early.findViewById(R.id.wefrechner_bezug_tab_layout)).getTabAt(0).select();
        // The withdrawal slider is visible after switching tabs even though no amount exists yet.
        assertEquals(View.VISIBLE, early.findViewById(R.id.wefrechner_bezug_seekbar).getVisibility());
        WefrechnerPhoneActivity calc = open(WefrechnerPhoneActivity.class, main, R.id.dashboard_wefrechner);
        settle(calc);
        // Slider checks continue on the calculator opened from the dashboard.
        assertEquals(currency(Math.round(data.getKapitalWef())), text(calc, R.id.wefrechner_maxeinkauf)); // over 100'000: steps of 5000

        // Above 100'000 the step is 5000; progress 3 is the fourth step, (3 + 1) × 5000 = 20'000.
        drag(calc.findViewById(R.id.wefrechner_bezug_seekbar), 3);
        settle(calc);
        assertEquals("20'000.-", text(calc, R.id.wefrechner_einkaufsbetrag));
        // A withdrawal lowers the balance by the amount.
        assertEquals(currency(data.getAltersguthaben() - 20000), text(calc, R.id.wefrechner_alterguthaben_neu));
        WefPostData tax = (WefPostData) last("getWefSimSteuerbelastung").get(0);
        // capital carries the full current balance, not the balance left after the withdrawal.
        assertEquals(json("{zip:'8001', partnership:2, year:" + YEAR + ", numChildren:0, amountPurchase:20000,"
                + " capital:" + data.getAltersguthaben() + ", denomination:0}"), new Gson().toJsonTree(tax));
        String taxText = currency(DataManager.getInstance().getWefSteuerbelastung(tax));
        assertEquals(taxText, text(calc, R.id.wefrechner_steuerbelastung));
        assertEquals(List.of("P-1001", "20000"), last("getWefData"));
        // The pension reduction is the current pension minus the pension returned for the
        // withdrawal.
        String reduction = currency(data.getRenteAlter() - DataManager.getInstance().getWefData(20000));
        List<String> shown = AppHost.texts(calc.getWindow().getDecorView());
        // The reduction is found as the text right after the Rentenkürzung label in view order.
        assertEquals(reduction, shown.get(shown.indexOf("Rentenkürzung") + 1));

        TabLayout tabs = calc.findViewById(R.id.wefrechner_bezug_tab_layout);
        tabs.getTabAt(1).select(); // pledge: balance and pension stay, no tax
        // The pledge tab brings its own slider.
        assertEquals(View.VISIBLE, calc.findViewById(R.id.wefrechner_verpfaendung_seekbar).getVisibility());
        assertEquals(currency(data.getAltersguthaben()), text(calc, R.id.wefrechner_alterguthaben_neu));
        // On the pledge tab the new-pension field shows zero and no tax is shown.
        assertEquals("0.-", text(calc, R.id.wefrechner_rente_neu));
        assertEquals("-", text(calc, R.id.wefrechner_steuerbelastung));
        // Back on the withdrawal tab the earlier reduction and tax show again without a new drag.
        tabs.getTabAt(0).select();
        assertEquals(reduction, text(calc, R.id.wefrechner_rente_neu));
        assertEquals(taxText, text(calc, R.id.wefrechner_steuerbelastung));

        calc.findViewById(R.id.wefrechner_antrag).performClick();
        Intent wizard = startedWizard();
        assertEquals("WEF", wizard.getStringExtra("wizardType"));
        assertEquals(20000d, wizard.getDoubleExtra("einkaufBetrag", 0), 0);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void homeOwnershipOnTabletShowsTaxAndPensionForWithdrawalAndPledgeAndOpensTheApplication() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        data.setZivilstand("verheiratet");
        WefrechnerActivity calc;
        // Holding DataManager's monitor while switching tabs means that any code run under the
        // same lock waits until the tab clicks are done.
        synchronized (DataManager.getInstance()) { // tabs switched before the user's data arrives
            calc = openTabletTool(WefrechnerActivity.class, main, 3);
            ((TabLayout) calc.findViewById(R.id.wefrechner_bezug_tab_layout)).getTabAt(1).select();
            ((TabLayout) calc.findViewById(R.id.wefrechner_bezug_tab_layout)).getTabAt(0).select();
        }
        settle(calc);
        // The maximum is rounded to a whole amount for display and for the pension request.
        long max = Math.round(data.getKapitalWef());
        assertEquals(currency(max), text(calc, R.id.wefrechner_maxeinkauf));
        assertEquals(currency(data.getAltersguthaben() - max), text(calc, R.id.wefrechner_alterguthaben_neu));
        assertEquals(List.of("P-1001", String.valueOf(max)), last("getWefData"));
        // On the tablet the new-pension field shows the pension after the withdrawal itself, while
        // the phone shows the reduction there.
        String rente = currency(DataManager.getInstance().getWefData((int) max));
        assertEquals(rente, text(calc, R.id.wefrechner_rente_neu));
        assertEquals(currency(data.getRenteAlter()), text(calc, R.id.wefrechner_rente_bisher));

        choose(calc.findViewById(R.id.wefrechner_konfession), 4); // "Andere"
        settle(calc);
        WefPostData tax = (WefPostData) last("getWefSimSteuerbelastung").get(0);
        assertEquals(json("{zip:'8001', partnership:2, year:" + YEAR + ", numChildren:0, amountPurchase:" + max
                + ", capital:" + data.getAltersguthaben() + ", denomination:1}"), new Gson().toJsonTree(tax));
        assertEquals(currency(DataManager.getInstance().getWefSteuerbelastung(tax)), text(calc, R.id.wefrechner_steuerbelastung));

        ((TabLayout) calc.findViewById(R.id.wefrechner_bezug_tab_layout)).getTabAt(1).select();
        // On the pledge tab the heading changes and the new pension equals the current one.
        assertEquals("Nach Verpfändung", text(calc, R.id.wefrechner_nachher));
        assertEquals(currency(data.getRenteAlter()), text(calc, R.id.wefrechner_rente_neu));
        assertEquals("-", text(calc, R.id.wefrechner_steuerbelastung));

        calc.findViewById(R.id.wefrechner_antrag).performClick();
        Intent wizard = startedWizard();
        assertEquals("WEF", wizard.getStringExtra("wizardType"));
        assertEquals(data.getKapitalWef(), wizard.getDoubleExtra("einkaufBetrag", 0), 0); // capped at the unrounded capital here
    }

    // ------------------------------------------------------------------ job 33: Rente oder Kapital

    @Test
    public void renteOderKapitalOnPhoneLoadsTheWebAppWithTheTokenAndHandlesItsLinks() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        RenteOderKapitalActivity web = open(RenteOderKapitalActivity.class, main, R.id.dashboard_rente_oder_kapital);
        WebView view = web.findViewById(R.id.web_view);
        // Waits until the WebView has been asked to load a URL.
        host.runUntil("web app", () -> shadowOf(view).getLastLoadedUrl() != null);
        String token = AppAuth.getInstance().getAuthState().getAccessToken();
        assertEquals(host.server.base + "/webapp/#/rente-oder-kapital-webview-entry", shadowOf(view).getLastLoadedUrl());
        // Map equality means the Bearer token header is the only extra header sent.
        assertEquals(Map.of("Auth-Token", "Bearer " + token), shadowOf(view).getLastAdditionalHttpHeaders());

        // The client's page callbacks are called directly to play a page load through.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // When the page finishes, the screen writes the token, its expiry, the selected plan id
        // and the back link into the page's sessionStorage.
        assertEquals("sessionStorage.setItem('access_token', '" + token + "');\n"
                + "sessionStorage.setItem('expires_at', '" + AppAuth.getInstance().getAuthState().getAccessTokenExpirationTime() + "');\n"
                + "sessionStorage.setItem('selectedPlanOid', 'P-1001');\n"
                + "sessionStorage.setItem('rok_callback_url', 'dpk-web-view://navigation/back');",
                shadowOf(view).getLastEvaluatedJavascript());
        // The progress bar hides once the page has finished.
        assertEquals(View.GONE, web.findViewById(R.id.progress_bar).getVisibility());

        // Empties the queue of started activities, so the next started() sees only what follows.
        started();
        // Links within the server's web app stay in the WebView (false); other links are handled
        // (true) by starting a VIEW intent for an outside app.
        assertFalse(client.shouldOverrideUrlLoading(view, request(host.server.base + "/webapp/#/ergebnis")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://www.example.org/merkblatt.pdf")));
        Intent outside = started().get(0);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/merkblatt.pdf", outside.getDataString());
        assertFalse(web.isFinishing());
        // a link that no installed app opens stays unopened, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("sms:+41791234567")));
        assertFalse(web.isFinishing());
        // The back link the web app calls closes the screen.
        assertTrue(client.shouldOverrideUrlLoading(view, request("dpk-web-view://navigation/back")));
        assertTrue(web.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void renteOderKapitalOnTabletLoadsTheWebAppAndClosesOnItsBackLink() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        RenteOderKapitalActivity web = openTabletTool(RenteOderKapitalActivity.class, main, 4);
        WebView view = web.findViewById(R.id.web_view);
        host.runUntil("web app", () -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals(host.server.base + "/webapp/#/rente-oder-kapital-webview-entry", shadowOf(view).getLastLoadedUrl());
        // Only the Auth-Token header is checked on the tablet.
        assertEquals("Bearer " + AppAuth.getInstance().getAuthState().getAccessToken(),
                shadowOf(view).getLastAdditionalHttpHeaders().get("Auth-Token"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("dpk-web-view://navigation/back")));
        assertTrue(web.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    /** Below 0.6 too low, 0.6 to 0.8 inclusive adequate (three actions), above 0.8 high. */
    @Test
    public void ratioBands() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        // Values on either side of each band edge: 0.5999 and 0.6, 0.8 and 0.8001.
        double[] ratios = {0.5999, 0.6, 0.8, 0.8001};
        String[] bands = {"zu tief", "angemessen", "angemessen", "hoch"};
        for (int i = 0; i < ratios.length; i++) {
            // the server adds a fixed AHV pension to the plan's pension, so the ratio is exact
            double ahv = ratios[i] * data.getLohnGemeldet() - data.getRenteAlter();
            // Minimum and maximum are set to the same value, so the AHV figure is fixed.
            host.server.data.getAsJsonObject("ahv").addProperty("minRente", ahv);
            host.server.data.getAsJsonObject("ahv").addProperty("maxRente", ahv);
            // Reloads the ratio into DataManager before the screen opens, so it shows the new
            // value.
            DataManager.getInstance().loadRenteLohnRatio();
            VorsorgecheckPhoneActivity check = open(VorsorgecheckPhoneActivity.class, main, R.id.dashboard_vorsorgecheck);
            host.runUntil("ratio", () -> text(check, R.id.vorsorgecheck_value).length() > 0);
            assertEquals("Ihr Vorsorgegrad ist " + bands[i] + ".", text(check, R.id.vorsorgecheck_status_text1));
            // The fourth action text is hidden only in the adequate band.
            assertEquals(bands[i].equals("angemessen") ? View.GONE : View.VISIBLE,
                    check.findViewById(R.id.vorsorgecheck_handlung_text4).getVisibility());
            check.finish();
        }
    }

    /** Steps of 100 up to 5000, 250 up to 10000, 1000 up to 100000, 5000 up to 100000000, else 100. */
    @Test
    public void sliderStepsFollowTheMaximum() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        // Each maximum sits on a step limit or one above it.
        double[] maxima = {5000, 5001, 10000, 10001, 100000, 100001, 100000000, 100000001};
        // The last case, above 100'000'000, falls back to steps of 100.
        int[] steps = {100, 250, 250, 1000, 1000, 5000, 5000, 100};
        for (int i = 0; i < maxima.length; i++) {
            // Both calculators take their maximum from the same BasicData, so one loop checks both
            // sliders.
            data.setEinkaufSummeMax(maxima[i]);
            data.setKapitalWef(maxima[i]);
            Activity einkauf = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
            assertStep(einkauf, R.id.einkaufsrechner_einkaufsbetrag_seekbar, R.id.einkaufsrechner_einkaufsbetrag, maxima[i], steps[i]);
            Activity wef = open(WefrechnerPhoneActivity.class, main, R.id.dashboard_wefrechner);
            assertStep(wef, R.id.wefrechner_bezug_seekbar, R.id.wefrechner_einkaufsbetrag, maxima[i], steps[i]);
        }
    }

    private void assertStep(Activity calc, int seekBar, int amount, double max, int step) {
        settle((FragmentActivity) calc);
        SeekBar bar = calc.findViewById(seekBar);
        // The bar's maximum is the maximum divided by the step, cut to an int; for example 5001 /
        // 250 = 20.004 gives 20.
        assertEquals((int) (max / step), bar.getMax());
        // The slider opens at its top.
        assertEquals(bar.getMax(), bar.getProgress());
        // Progress 0 shows exactly one step, not zero.
        bar.setProgress(0);
        assertEquals(currency(step), text(calc, amount));
        calc.finish();
    }

    /**
     * The tax saving is asked for only with a postcode (typed, at least four digits, or the
     * employer's), an income (typed or the reported salary), a marital status and both switches off.
     */
    @Test
    public void taxSavingNeedsPostcodeIncomeMaritalStatusAndSwissTaxation() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        BasicData data = DataManager.getInstance().getBasicData();
        // Clears postcode, employer postcode, salary and civil status, so only typed inputs can
        // fill the request.
        data.setPlz("");
        data.setArbeitgeberPlz("");
        data.setLohnGemeldet(0);
        data.setZivilstand("");
        EinkaufsrechnerPhoneActivity calc = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        settle(calc);
        TextView plz = calc.findViewById(R.id.einkaufsrechner_plz);
        // Three digits are too short, and the empty employer postcode gives nothing to fall back
        // on.
        plz.setText("800");
        ((TextView) calc.findViewById(R.id.einkaufsrechner_steuerbares_einkommen)).setText("90000");
        choose(calc.findViewById(R.id.einkaufsrechner_zivilstand), 2); // "Ledig"
        // While an input is missing no request is made and the field shows a dash.
        assertEquals("-", text(calc, R.id.einkaufsrechner_steuerersparnis));
        assertEquals(0, count("getSteuerersparnis"));
        plz.setText("8001");
        settle(calc);
        // One request follows once the postcode reaches four digits.
        assertEquals(1, count("getSteuerersparnis"));
        // partnership 1 for single, income as typed, purchase at the maximum.
        assertEquals(json("{zip:'8001', partnership:1, year:" + YEAR + ", numChildren:0, taxableIncome:90000,"
                + " amountPurchase:" + data.getEinkaufSummeMax() + ", denomination:0}"), sent("getSteuerersparnis"));

        data.setArbeitgeberPlz("8005"); // a short postcode falls back to the employer's
        // Two digits are too short, so the employer's 8005 is sent.
        plz.setText("80");
        settle(calc);
        assertEquals("8005", sent("getSteuerersparnis").get("zip").getAsString());

        // For each switch: turning it on blanks the saving and disables the postcode field, and
        // turning it off requests again.
        for (int sw : new int[]{R.id.einaufsrechner_quellensteuer, R.id.einaufsrechner_ausserhalb_schweiz}) {
            ((CompoundButton) calc.findViewById(sw)).setChecked(true);
            assertEquals("-", text(calc, R.id.einkaufsrechner_steuerersparnis));
            assertFalse(plz.isEnabled());
            ((CompoundButton) calc.findViewById(sw)).setChecked(false);
            settle(calc);
        }
        // Four requests: the first with 8001, one after the fallback to 8005, and one after each
        // switch goes off.
        assertEquals(4, count("getSteuerersparnis"));
        // After the last request a currency amount shows again.
        assertTrue(text(calc, R.id.einkaufsrechner_steuerersparnis).endsWith(".-"));
    }

    /** Married and partnership send 2, else 1; children by count; denomination none 0, reformed 2, catholic 3, Christ-catholic 4, other 1. */
    @Test
    public void partnershipChildrenAndDenominationCodes() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        EinkaufsrechnerPhoneActivity einkauf = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        settle(einkauf);
        assertEquals(List.of(2, 1, 1, 1, 2), codes(einkauf, R.id.einkaufsrechner_zivilstand, 5, "getSteuerersparnis", "partnership"));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), codes(einkauf, R.id.einkaufsrechner_childs, 6, "getSteuerersparnis", "numChildren"));
        assertEquals(List.of(0, 2, 3, 4, 1), codes(einkauf, R.id.einkaufsrechner_konfession, 5, "getSteuerersparnis", "denomination"));
        einkauf.finish();

        WefrechnerPhoneActivity wef = open(WefrechnerPhoneActivity.class, main, R.id.dashboard_wefrechner);
        settle(wef);
        assertEquals(List.of(0, 2, 3, 4, 1), codes(wef, R.id.wefrechner_konfession, 5, "getWefSimSteuerbelastung", "denomination"));
    }

    /**
     * Picks each list entry in turn, waits for the new request and collects the given field of its
     * body, so the list follows the entry order.
     */
    private List<Integer> codes(FragmentActivity calc, int button, int entries, String method, String field) {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            choose(calc.findViewById(button), i);
            settle(calc);
            codes.add(sent(method).get(field).getAsInt());
        }
        return codes;
    }

    /** Withdrawal and pledge need at least 20000; below it and at 0 a warning shows and all stays off. */
    @Test
    public void homeOwnershipNeedsTwentyThousand() throws Exception {
        MainActivity main = dashboard("anna", "Anna-2026");
        // Just below the minimum, zero, and exactly the minimum.
        double[] capital = {19999, 0, 20000};
        // The expected warning tag for each case; null means no warning.
        String[] warning = {"MINIMAL_TAG", "MAX_EINKAUF_0_TAG", null};
        for (int i = 0; i < capital.length; i++) {
            DataManager.getInstance().getBasicData().setKapitalWef(capital[i]);
            WefrechnerPhoneActivity calc = open(WefrechnerPhoneActivity.class, main, R.id.dashboard_wefrechner);
            settle(calc);
            // Exactly the expected warning shows and the other does not.
            for (String tag : new String[]{"MINIMAL_TAG", "MAX_EINKAUF_0_TAG"}) {
                assertEquals(tag.equals(warning[i]), AppHost.shown(calc, tag) != null);
            }
            // The button and both sliders are enabled only when no warning is expected.
            boolean enough = warning[i] == null;
            assertEquals(enough, calc.findViewById(R.id.wefrechner_antrag).isEnabled());
            assertEquals(enough, calc.findViewById(R.id.wefrechner_bezug_seekbar).isEnabled());
            assertEquals(enough, calc.findViewById(R.id.wefrechner_verpfaendung_seekbar).isEnabled());
            calc.finish();
        }
    }

    /**
     * An earlier WEF withdrawal blocks the buy-in application; an unverified e-mail asks to verify
     * it first (and resends the mail); once verified, the same button opens the wizard.
     */
    @Test
    public void buyInApplicationNeedsNoWefWithdrawalAndAVerifiedEmail() throws Exception {
        MainActivity main = dashboard("beat", "Beat-2026");
        // Marks an earlier home-ownership withdrawal on the cached basic data.
        DataManager.getInstance().getBasicData().setKapitalbezugWef(30000);
        EinkaufsrechnerPhoneActivity calc = open(EinkaufsrechnerPhoneActivity.class, main, R.id.dashboard_einkaufsrechner);
        settle(calc);
        View apply = calc.findViewById(R.id.einkaufsrechner_antrag);
        // The button stays enabled with a withdrawal; the block only comes on click.
        assertTrue(apply.isEnabled());
        apply.performClick();
        host.runUntil("withdrawal warning", () -> AppHost.shown(calc, "WEF_KAPITALBEZUG_0_TAG") != null);
        // The warning is dismissed with its neutral button.
        AppHost.press(AppHost.shown(calc, "WEF_KAPITALBEZUG_0_TAG"), DialogInterface.BUTTON_NEUTRAL);

        DataManager.getInstance().getBasicData().setKapitalbezugWef(0);
        apply.performClick();
        // This account's e-mail is unverified, so the next click asks for verification.
        host.runUntil("pending validation", () -> AppHost.shown(calc, "PENDING_VALIDATION_ALERT") != null);
        AppHost.press(AppHost.shown(calc, "PENDING_VALIDATION_ALERT"), DialogInterface.BUTTON_POSITIVE);
        host.runUntil("verification mail", () -> host.server.emailTokens.containsValue("beat"));
        // No wizard was started while the e-mail was unverified.
        assertTrue(started().stream().noneMatch(i -> WizardActivity.class.getName().equals(i.getComponent().getClassName())));

        String token = host.server.emailTokens.keySet().iterator().next();
        // Opens the server's verify link with the token, as the mail would, so the e-mail is
        // verified on the server.
        AppHost.read(new URL(host.server.base + "/auth/activation/verifyemail?token=" + token).openStream());
        // The same button now finishes the calculator and starts the buy-in wizard.
        apply.performClick();
        host.runUntil("wizard", () -> calc.isFinishing());
        assertEquals("Einkauf", startedWizard().getStringExtra("wizardType"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and waits until the dashboard shows the figures and the ratio has loaded. */
    private MainActivity dashboard(String user, String password) throws ReflectiveOperationException {
        // A fresh host for each test, kept in the field for the other helpers.
        host = new AppHost();
        MainActivity main = host.logIn(user, password);
        // Waits for the check entry and a positive ratio; calls made before recording starts below
        // are not in calls.
        host.runUntil("dashboard", () -> main.findViewById(R.id.dashboard_vorsorgecheck).getVisibility() == View.VISIBLE
                && DataManager.getInstance().getRenteLohnRatio() > 0);
        recordServerCalls();
        return main;
    }

    /** Puts a recorder between the app and its server interface; every call goes on to the server. */
    private void recordServerCalls() throws ReflectiveOperationException {
        // Takes DataManager's private dataInterface field and keeps its current value as the
        // target of every call.
        Field field = DataManager.class.getDeclaredField("dataInterface");
        field.setAccessible(true);
        Object server = field.get(DataManager.getInstance());
        // The proxy implements the field's declared type, which must be an interface for Proxy, so
        // it can be stored back in the same field.
        field.set(DataManager.getInstance(), Proxy.newProxyInstance(field.getType().getClassLoader(),
                new Class<?>[]{field.getType()}, (proxy, method, args) -> {
                    // Each call is recorded as the method name followed by its arguments, or the
                    // name alone when args is null.
                    List<Object> call = new ArrayList<>(List.of(method.getName()));
                    call.addAll(args == null ? List.of() : Arrays.asList(args));
                    calls.add(call);
                    // Makes the method callable on the target even when the target's class is not
                    // public.
                    method.setAccessible(true);
                    try {
                        return method.invoke(server, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the app sees the server's own
                        // exception.
                        throw e.getCause();
                    }
                }));
    }

    /** The arguments of the app's last call of that method. */
    private List<Object> last(String method) {
        // Searches from the end so the latest call wins.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).get(0).equals(method)) {
                return calls.get(i).subList(1, calls.get(i).size());
            }
        }
        throw new AssertionError("no call of " + method);
    }

    /** The body of the app's last call of that method, as JSON. */
    private JsonObject sent(String method) {
        // Converts the first argument, the request body object, to JSON with Gson's default field
        // names.
        return new Gson().toJsonTree(last(method).get(0)).getAsJsonObject();
    }

    private long count(String method) {
        return calls.stream().filter(c -> c.get(0).equals(method)).count();
    }

    private <T extends Activity> T open(Class<T> type, Activity from, int button) {
        from.findViewById(button).performClick();
        host.runUntil(type.getSimpleName(), () -> host.current(type) != null);
        return host.current(type);
    }

    /** Taps the tool's entry in the tablet dashboard's list. */
    private <T extends Activity> T openTabletTool(Class<T> type, MainActivity main, int position) {
        ListView list = main.findViewById(R.id.dashboard_listview);
        // Waits until the list holds more entries than the requested position before tapping it.
        host.runUntil("dashboard list", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // performItemClick with a view from the adapter runs the list's item click listener as a
        // tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.runUntil(type.getSimpleName(), () -> host.current(type) != null);
        return host.current(type);
    }

    /** Waits until the screen has all the answers it asked for. */
    private void settle(FragmentActivity activity) {
        // Settled means the activity's loader manager has no loader still running.
        host.runUntil("answers", () -> !activity.getSupportLoaderManager().hasRunningLoaders());
    }

    /** Moves the slider as a finger does. */
    private static void drag(SeekBar bar, int progress) {
        // Calling the listener's start and stop around setProgress lets code that acts on the
        // start or end of tracking run as for a real drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Taps the button, then the entry at position in the list it drops down. */
    private static void choose(View button, int position) {
        button.performClick();
        // The drop-down is the latest popup window Robolectric recorded; its ListView is found
        // inside it.
        ListView list = AppHost.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The activities the app started since the last look. */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Drains Robolectric's queue of started activity intents, so each call returns only those
        // since the previous one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    private static Intent startedWizard() {
        List<Intent> intents = started();
        // The wizard must be the last activity started.
        Intent last = intents.get(intents.size() - 1);
        assertEquals(WizardActivity.class.getName(), last.getComponent().getClassName());
        return last;
    }

    private static WebResourceRequest request(String url) {
        // A minimal request: a main-frame GET with a gesture and no headers, where only the URL
        // varies.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * JsonParser parses leniently, which allows the single quotes and unquoted names of the
     * expected bodies.
     */
    private static JsonElement json(String lenient) {
        return JsonParser.parseString(lenient);
    }

    private static String currency(double amount) {
        // Formats as the app does, so expected texts follow its currency format, such as 40'500.-.
        return NumberFormatters.getCurrencyFormatter().format(amount);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
