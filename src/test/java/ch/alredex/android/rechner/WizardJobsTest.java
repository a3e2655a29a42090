/*
 * Robolectric tests that drive the application wizard for its Einkauf, Wef and Lebenspartner types
 * through the screens a user sees, then check what the server inside AppHost recorded. Each test
 * builds an AppHost, logs in and reaches a WizardActivity in one of three ways: from a
 * calculator's application button, from the profile, or by an intent carrying the wizard type. The
 * helpers act only on the pager page that is shown now, and they idle the main looper after clicks
 * so that page moves and posted work finish before the next step. The recorded applications are
 * maps with a "type" and a "body", and the answers sit in the body's "fragen" list. The tests also
 * read the DataManager and UserStorage singletons, for limits and for stored wizard data.
 */
package ch.alredex.android.rechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;
import ch.alredex.android.tablet.profil.ProfilFragment;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.WizardData;
import ch.alredex.android.tablet.rechner.WizardQuestion;
import ch.alredex.android.tablet.rechner.WizardQuestionHelper;
import ch.alredex.android.tablet.rechner.WizardResumeData;
import ch.alredex.android.tablet.rechner.WizardType;
import ch.alredex.android.tablet.rechner.wefrechner.WefrechnerActivity;

import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test creates its own AppHost and logs in before it opens a wizard.
 */
@RunWith(AppHost.Runner.class)
public class WizardJobsTest {

    // ---------------------------------------------------------------- one per wizard type

    @Test
    public void einkaufOnPhoneFromCalculator() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        // fromCalculator waits for the calculator's application button to become enabled, clicks
        // it, and waits until the wizard's pager has an adapter.
        WizardActivity wizard = fromCalculator(host, EinkaufsrechnerPhoneActivity.class, R.id.einkaufsrechner_antrag);
        // answerEinkauf ends on the summary page, whose rows row() finds by their key.
        answerEinkauf(wizard);
        // The civil status row must hold exactly two texts, the question title and the answer
        // "Ja".
        assertEquals(List.of("Civil status correct", "Ja"), AppHost.texts(row(wizard, "Civil status correct")));
        assertTrue(AppHost.texts(row(wizard, "Bank")).toString().contains("CH93 0076 2011 6238 5295 7"));
        // row() builds a new row view through the adapter, so this click depends on the listener
        // being set while that row is bound.
        row(wizard, "Send").findViewById(R.id.wizard_send).performClick();

        // Sending is asynchronous, so runUntil first drives the host until the server has recorded
        // an application, then until the wizard shows its "new" button.
        host.runUntil("application", () -> !host.server.applications.isEmpty());
        host.runUntil("sent state", () -> wizard.findViewById(R.id.wizard_new).getVisibility() == View.VISIBLE);
        assertEquals(1, host.server.applications.size()); // the address was kept: no address change
        Map<?, ?> body = application(host, "einkauf");
        assertEquals("Bahnhofstrasse 12", ((Map<?, ?>) body.get("address")).get("street"));
        assertEquals("Voluntary buy-in", answer(body, "einzahlungGrund"));
        // The top-level einkaufsBetrag must equal the answer stored under the same saveIdentifier
        // in "fragen".
        assertEquals(answer(body, "einkaufsBetrag"), body.get("einkaufsBetrag"));
    }

    /**
     * The qualifier selects the resources for a large screen in landscape.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void wefOnTabletFromCalculatorWithChangedAddressAfterRotation() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        WizardActivity wizard = fromCalculator(host, WefrechnerActivity.class, R.id.wefrechner_antrag);
        tap(wizard, R.id.wizard_civilstate_yes);
        type(wizard, R.id.wizard_address_street, "Seestrasse 5");
        tap(wizard, R.id.wizard_next);
        wizard = rotate(host, wizard);
        tap(wizard, R.id.wizard_yesno_yes);  // own use
        choose(wizard, 1);                   // purchase
        // Next with nothing changed accepts the proposed earliest payment date.
        tap(wizard, R.id.wizard_next);       // earliest payment date
        type(wizard, R.id.wefrechner_bank_name, "Notariatsbank");
        type(wizard, R.id.wefrechner_bank_konto, "CH11 2222 3333");
        type(wizard, R.id.wefrechner_bank_kontoinhaber, "Notariat See");
        type(wizard, R.id.wefrechner_bank_kontoinhaber_address, "Seeweg 1, 8000 Zürich");
        tap(wizard, R.id.wizard_next);

        // the tablet shows the documents to send beside the summary, which is the pager's visible page
        ViewPager pager = pager(wizard);
        // Sixty frames of computeScroll, each followed by 16 ms of looper time (about 960 ms in
        // all), let the pager finish scrolling; the check below then requires scrollX to equal the
        // shown page's left edge.
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll(); // drawing moves the pager on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(page(wizard).getLeft(), pager.getScrollX());
        assertTrue(AppHost.texts(page(wizard)).contains("Civil status correct"));
        assertEquals(wizard.getString(R.string.wefrechner_unterlagen_kauf_wohneigentum),
                ((TextView) feedbackRow(wizard, 0).findViewById(R.id.wizard_unterlagen)).getText().toString());
        wizard.findViewById(R.id.wizard_send).performClick();
        // Two entries are expected here, the wef application and an address change, because the
        // street differs from the stored one.
        host.runUntil("application and address change", () -> host.server.applications.size() == 2);
        Map<?, ?> wef = application(host, "wef");
        assertEquals("Seestrasse 5", ((Map<?, ?>) wef.get("address")).get("street"));
        assertEquals("Notariatsbank", ((Map<?, ?>) wef.get("ueberweisungsadresse")).get("bank"));
        // The payment date must be two digits, a dot, two digits, a dot and four digits.
        assertTrue(((String) wef.get("auszahlungsdatum")).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        Map<?, ?> address = application(host, "address");
        assertEquals("Seestrasse 5", address.get("strasse"));
        // The value is compared as the Double 756.0, so the recorded map must hold it as a Double.
        assertEquals(756.0, address.get("landCd"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void lebenspartnerOnTabletFromProfile() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("beat", "Beat-2026");
        ((BottomBar) main.findViewById(R.id.navigation)).getTabWithId(R.id.navigation_profil).performClick();
        // fragment() returns the first ProfilFragment the fragment manager holds after the tab
        // click.
        View profile = fragment(main, ProfilFragment.class).getView();
        // Waiting for a non-empty profile name makes sure the profile has loaded before its change
        // button is clicked.
        host.runUntil("profile", () -> ((TextView) profile.findViewById(R.id.profile_name)).length() > 0);
        profile.findViewById(R.id.profile_change_lebenspartner).performClick();
        // The wizard counts as ready only once its pager has an adapter, because page() and the
        // helpers read the pager's children.
        host.runUntil("wizard", () -> host.current(WizardActivity.class) != null
                && pager(host.current(WizardActivity.class)).getAdapter() != null);
        WizardActivity wizard = host.current(WizardActivity.class);
        answerLebenspartner(wizard);
        wizard.findViewById(R.id.wizard_send).performClick();

        host.runUntil("application", () -> !host.server.applications.isEmpty());
        Map<?, ?> body = application(host, "partner");
        assertEquals("Lea", ((Map<?, ?>) body.get("partnerDaten")).get("vorname"));
        assertEquals("P-2001", body.get("poId"));
        assertEquals("Ja", answer(body, "gemeinsamerHaushalt"));
        host.runUntil("sent state", () -> wizard.findViewById(R.id.wizard_new).getVisibility() == View.VISIBLE);
        assertEquals(1, host.server.applications.size()); // never an address change
    }

    @Test
    public void storedApplicationReopensSentSendsAgainAndStartsNew() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        WizardActivity first = fromCalculator(host, EinkaufsrechnerPhoneActivity.class, R.id.einkaufsrechner_antrag);
        answerEinkauf(first);
        row(first, "Send").findViewById(R.id.wizard_send).performClick();
        host.runUntil("sent state", () -> first.findViewById(R.id.wizard_new).getVisibility() == View.VISIBLE);
        // Cancel after a send finishes the activity, but the Einkauf data stays in UserStorage,
        // and the reopening below relies on that.
        first.findViewById(R.id.wizard_cancel).performClick();
        assertTrue(first.isFinishing());
        assertNotNull(UserStorage.getInstance().getEinkaufswizardData());

        // the calculator hands over to the stored application, shown as sent
        host.start(new Intent(RuntimeEnvironment.getApplication(), EinkaufsrechnerPhoneActivity.class));
        // Starting the calculator again must lead straight to a wizard that is already in sent
        // state.
        host.runUntil("reopened", () -> host.current(WizardActivity.class) != null
                && host.current(WizardActivity.class).findViewById(R.id.wizard_new).getVisibility() == View.VISIBLE);
        WizardActivity wizard = host.current(WizardActivity.class);
        assertEquals(wizard.getString(R.string.close), ((TextView) wizard.findViewById(R.id.wizard_cancel)).getText().toString());
        row(wizard, "Sent").findViewById(R.id.wizard_sent_again).performClick();
        // The test also waits for the loaders to stop, so the resend has fully finished and not
        // just been counted by the server.
        host.runUntil("sent again", () -> host.server.applications.size() == 2
                && !wizard.getSupportLoaderManager().hasRunningLoaders());
        // Index 1 is the resent application, and it still carries the stored street.
        assertEquals("Bahnhofstrasse 12", ((Map<?, ?>) ((Map<?, ?>) host.server.applications.get(1).get("body")).get("address")).get("street"));

        // New clears the stored data and returns the pager to page 0, the civil status question.
        wizard.findViewById(R.id.wizard_new).performClick();
        // Idling runs the work posted by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserStorage.getInstance().getEinkaufswizardData());
        assertEquals(0, pager(wizard).getCurrentItem());
        assertEquals("Civil status", ((TextView) page(wizard).findViewById(R.id.wizard_title)).getText().toString());
        assertEquals(wizard.getString(R.string.cancel), ((TextView) wizard.findViewById(R.id.wizard_cancel)).getText().toString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void maxBetragDeductsThirdPillarExcessAndUntransferredBenefits() {
        // The expected maximum is EinkaufSummeMax minus a 3a excess of 10000 minus 5000 in
        // untransferred benefits, 15000 in all.
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        WizardActivity wizard = start(host, WizardType.Einkauf);
        tap(wizard, R.id.wizard_civilstate_yes);
        tap(wizard, R.id.wizard_next);
        tap(wizard, R.id.wizard_yesno_no);   // more in pillar 3a: its amount is asked
        // With no amount typed, next is refused: the error shows and the title stays "Pillar 3a
        // assets".
        tap(wizard, R.id.wizard_next);       // an empty amount is refused
        assertEquals(View.VISIBLE, page(wizard).findViewById(R.id.wizard_inputchf_error).getVisibility());
        assertEquals("Pillar 3a assets", title(wizard));
        // Typing the limit read under key "1968" plus 10000 makes the pillar 3a excess exactly
        // 10000.
        long limit = DataManager.getInstance().getSaeule3aGuthabenForCurrentYear().get("1968");
        type(wizard, R.id.wizard_inputchf_input, String.valueOf(limit + 10000));
        tap(wizard, R.id.wizard_next);
        tap(wizard, R.id.wizard_yesno_no);   // vested benefits not all transferred
        type(wizard, R.id.wizard_inputchf_input, "5000");
        tap(wizard, R.id.wizard_next);
        tap(wizard, R.id.wizard_yesno_yes);
        choose(wizard, 0);

        // For example, with an EinkaufSummeMax of 100000 the expected maximum is 100000 - 15000 =
        // 85000.
        double max = basicData().getEinkaufSummeMax() - 15000;
        assertEquals(max, wizard.calculateMaxBetrag(), 0.001);
        // The subtitle shows the maximum formatted by the integer formatter.
        assertTrue(((TextView) page(wizard).findViewById(R.id.wizard_subtitle)).getText().toString()
                .contains(NumberFormatters.getIntegerFormatter().format(max)));
        type(wizard, R.id.wizard_inputchf_input, String.valueOf((long) max + 2));
        tap(wizard, R.id.wizard_next);       // above the maximum: refused
        assertEquals(View.VISIBLE, page(wizard).findViewById(R.id.wizard_inputchf_error).getVisibility());
        type(wizard, R.id.wizard_inputchf_input, String.valueOf((long) max));
        tap(wizard, R.id.wizard_next);
        // The summary list being present shows that the wizard reached the last page.
        assertNotNull(page(wizard).findViewById(R.id.wizard_resume_list));
    }

    @Test
    public void maxBetragOfZeroShowsFeedbackAndIsCappedForNewResidents() {
        AppHost host = new AppHost();
        host.logIn("anna", "Anna-2026");
        WizardActivity wizard = start(host, WizardType.Einkauf);
        tap(wizard, R.id.wizard_civilstate_yes);
        tap(wizard, R.id.wizard_next);
        // 3a within the limit, then benefits not all transferred, with an untransferred amount of
        // 10000000 that exceeds what could be bought in.
        tap(wizard, R.id.wizard_yesno_yes);
        tap(wizard, R.id.wizard_yesno_no);
        type(wizard, R.id.wizard_inputchf_input, "10000000");
        tap(wizard, R.id.wizard_next);
        tap(wizard, R.id.wizard_yesno_yes);  // nothing left to buy in: the "maxBetrag>0" rule fails

        // The result for this input is 0, not a negative number.
        assertEquals(0, wizard.calculateMaxBetrag(), 0);
        // The failing rule hides the pager and shows the feedback list, with a sorry row and a
        // contact row naming the plan's adviser.
        assertEquals(View.GONE, pager(wizard).getVisibility());
        assertEquals(2, feedback(wizard).getCount());
        assertTrue(AppHost.texts(feedbackRow(wizard, 1)).contains("Marco Rossi")); // the plan's adviser
        // Back from the feedback goes to the Residence question, and a second back goes to the
        // untransferred amount, which is then lowered to 5000.
        wizard.onBackPressed();
        assertEquals("Residence", title(wizard));
        wizard.onBackPressed();
        type(wizard, R.id.wizard_inputchf_input, "5000");
        tap(wizard, R.id.wizard_next);
        // A "no" here switches the limit to 20% of LohnSpar; for example, a LohnSpar of 80000
        // gives 16000.
        tap(wizard, R.id.wizard_yesno_no);   // not five years in Switzerland: capped at 20% of the salary

        double cap = basicData().getLohnSpar() * 0.2;
        // This guard makes sure the cap is the lower of the two bounds, so the check below tests
        // the cap and not the normal maximum.
        assertTrue(cap < basicData().getEinkaufSummeMax() - 5000);
        assertEquals(cap, wizard.calculateMaxBetrag(), 0.001);
        // With a positive maximum the wizard moves on to the next question and shows no feedback.
        assertEquals("Purpose of payment", title(wizard));
    }

    @Test
    public void lebenspartnerRefusesAnswerNoAndChecksPartnerFields() {
        AppHost host = new AppHost();
        host.logIn("beat", "Beat-2026");
        synchronized (DataManager.getInstance()) { // closed before the user's data arrives
            // Cancel comes right after start, without waiting in ready(), so it acts on a wizard
            // whose pages are not set up yet, and that wizard must still finish.
            WizardActivity early = (WizardActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
                    .putExtra(WizardActivity.WIZARD_TYPE, WizardType.Lebenspartner.getName()));
            early.findViewById(R.id.wizard_cancel).performClick();
            assertTrue(early.isFinishing());
        }
        WizardActivity wizard = start(host, WizardType.Lebenspartner);
        // With no adviser on this path, the second feedback row names the general contact instead.
        tap(wizard, R.id.wizard_yesno_no);   // the "true" rule fails: sorry row and general contact
        assertEquals(2, feedback(wizard).getCount());
        assertTrue(AppHost.texts(feedbackRow(wizard, 1)).contains(wizard.getString(R.string.general_contact_name)));
        // Back leaves the feedback and returns to the question, so the next tap can answer yes.
        wizard.onBackPressed();
        tap(wizard, R.id.wizard_yesno_yes);
        tap(wizard, R.id.wizard_yesno_yes);
        tap(wizard, R.id.wizard_next);
        // A second next with empty partner fields stays on the page and shows each of the four
        // field errors.
        tap(wizard, R.id.wizard_next);       // nothing entered
        for (int error : new int[]{R.id.wizard_lebenspartner_anrede_error, R.id.wizard_lebenspartner_firstname_error,
                R.id.wizard_lebenspartner_name_error, R.id.wizard_lebenspartner_ahv_error}) {
            assertEquals(View.VISIBLE, page(wizard).findViewById(error).getVisibility());
        }
        fillPartner(wizard);
        tap(wizard, R.id.wizard_next);
        assertNotNull(page(wizard).findViewById(R.id.wizard_resume_list));
    }

    @Test
    public void wefChecksAddressAndBankFields() {
        AppHost host = new AppHost();
        host.logIn("beat", "Beat-2026");  // no address on record
        WizardActivity wizard = start(host, WizardType.Wef);
        tap(wizard, R.id.wizard_civilstate_yes);
        tap(wizard, R.id.wizard_next);
        // With no stored address, the first next on the address page leaves the street, postcode
        // and town empty, and each shows its error.
        for (int error : new int[]{R.id.wizard_address_street_error, R.id.wizard_address_plz_error, R.id.wizard_address_ort_error}) {
            assertEquals(View.VISIBLE, page(wizard).findViewById(error).getVisibility());
        }
        type(wizard, R.id.wizard_address_street, "Marktgasse 1");
        // A three-digit postcode and a cleared country choice keep the wizard on the address page,
        // with both errors shown.
        type(wizard, R.id.wizard_address_plz, "301");
        type(wizard, R.id.wizard_address_ort, "Bern");
        ((RadioGroup) page(wizard).findViewById(R.id.wizard_address_land)).clearCheck();
        tap(wizard, R.id.wizard_next);
        assertEquals(View.VISIBLE, page(wizard).findViewById(R.id.wizard_address_plz_error).getVisibility());
        assertEquals(View.VISIBLE, page(wizard).findViewById(R.id.wizard_address_land_error).getVisibility());
        assertEquals("Home address", title(wizard));
        type(wizard, R.id.wizard_address_plz, "3011");
        ((RadioButton) ((RadioGroup) page(wizard).findViewById(R.id.wizard_address_land)).getChildAt(0)).setChecked(true);
        tap(wizard, R.id.wizard_next);

        tap(wizard, R.id.wizard_yesno_yes);
        choose(wizard, 0);
        tap(wizard, R.id.wizard_next);
        // The first next accepts the date, and the second one, with empty bank fields, shows all
        // four bank errors.
        tap(wizard, R.id.wizard_next);       // bank details missing
        for (int error : new int[]{R.id.wefrechner_bank_name_error, R.id.wefrechner_bank_konto_error,
                R.id.wefrechner_bank_kontoinhaber_error, R.id.wefrechner_bank_kontoinhaber_address_error}) {
            assertEquals(View.VISIBLE, page(wizard).findViewById(error).getVisibility());
        }
        ((Switch) page(wizard).findViewById(R.id.wizard_bank_later_switch)).setChecked(true); // given later
        // With the later switch on, the bank fields are not required, and the sendable data holds
        // an empty map for the transfer address.
        tap(wizard, R.id.wizard_next);
        assertNotNull(page(wizard).findViewById(R.id.wizard_resume_list));
        // prepareSendableData builds the body without sending it, so it can be called once for
        // each check.
        assertEquals(Map.of(), wizard.prepareSendableData().get("ueberweisungsadresse"));
        assertEquals("Marktgasse 1", ((Map<?, ?>) wizard.prepareSendableData().get("address")).get("street"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void failedSendAlertsAndOffersSendAgain() {
        AppHost host = new AppHost();
        host.logIn("beat", "Beat-2026");
        WizardActivity wizard = start(host, WizardType.Lebenspartner);
        answerLebenspartner(wizard);
        // While maintenance is set, the send fails: a dialog tagged NO_PLAN_MESSAGE_TAG appears,
        // the send button stays visible and nothing is recorded.
        host.server.maintenance = true;
        wizard.findViewById(R.id.wizard_send).performClick();
        host.runUntil("failure alert", () -> AppHost.shown(wizard, "NO_PLAN_MESSAGE_TAG") != null);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_send).getVisibility());
        assertTrue(host.server.applications.isEmpty());

        host.server.maintenance = false;
        // Maintenance is switched off before the dialog's positive button is pressed, so the
        // second send goes through.
        AppHost.press(AppHost.shown(wizard, "NO_PLAN_MESSAGE_TAG"), android.content.DialogInterface.BUTTON_POSITIVE);
        wizard.findViewById(R.id.wizard_send).performClick();
        host.runUntil("application", () -> !host.server.applications.isEmpty());
    }

    @Test
    public void visibilityRulesOfEachType() throws Exception {
        // Gson parses this relaxed JSON, with unquoted keys and single quotes, into three
        // questions, one for each visibility type: Int, Bool and Dictionnary, spelled as the code
        // expects.
        WizardData data = new Gson().fromJson("{questions:["
                + "{saveIdentifier:'int',visibility:{visibilityProperty:'n',visibilityValue:2,visibilityValueType:'Int'}},"
                + "{saveIdentifier:'bool',visibility:{visibilityProperty:'b',visibilityValue:true,visibilityValueType:'Bool'}},"
                + "{saveIdentifier:'dict',visibility:{visibilityProperty:'address',visibilityValue:'Switzerland',"
                + "visibilityValueKey:'country',visibilityValueType:'Dictionnary',visibilityValueSubType:'String'}}]}",
                WizardData.class);
        List<WizardQuestion> q = data.getQuestions();
        Map<String, Object> results = new HashMap<>();
        // unanswered: Int and Dictionnary rules show the question, a Bool rule hides it
        assertEquals(List.of(q.get(0), q.get(2)), WizardQuestionHelper.visibleQuestions(data, results));
        // Answers are stored as strings: "2" must match the Int value 2 and "true" the Bool value
        // true.
        results.put("n", "2");
        results.put("b", "true");
        // A Dictionnary rule compares the entry under visibilityValueKey, here "country", of the
        // nested map.
        results.put("address", Map.of("country", "Switzerland"));
        assertEquals(q, WizardQuestionHelper.visibleQuestions(data, results));
        results.put("n", "3");
        results.put("b", "false");
        // A JSONObject is read like a Map, and "Italy" fails the rule, so every question is
        // hidden.
        results.put("address", new JSONObject().put("country", "Italy"));
        assertEquals(List.of(), WizardQuestionHelper.visibleQuestions(data, results));
        // A value that is not a number hides the Int question instead of throwing.
        results.put("n", "zwei");
        assertFalse(WizardQuestionHelper.questionVisible(q.get(0), results));
    }

    // ---------------------------------------------------------------- helpers

    private static void answerEinkauf(WizardActivity wizard) {
        // Each tap answers one page and idles, so the steps must follow the order of the pages.
        tap(wizard, R.id.wizard_civilstate_yes);
        tap(wizard, R.id.wizard_next);       // address as stored
        tap(wizard, R.id.wizard_yesno_yes);  // pillar 3a within the limit
        tap(wizard, R.id.wizard_yesno_yes);  // vested benefits transferred
        tap(wizard, R.id.wizard_yesno_yes);  // five years in Switzerland
        choose(wizard, 0);
        tap(wizard, R.id.wizard_next);       // amount as proposed
    }

    private static void answerLebenspartner(WizardActivity wizard) {
        // Two yes answers, then next, which accepts the proposed date, before the partner fields.
        tap(wizard, R.id.wizard_yesno_yes);
        tap(wizard, R.id.wizard_yesno_yes);
        tap(wizard, R.id.wizard_next);       // living together since today
        fillPartner(wizard);
        tap(wizard, R.id.wizard_next);
    }

    private static void fillPartner(WizardActivity wizard) {
        type(wizard, R.id.wizard_lebenspartner_anrede, "Frau");
        type(wizard, R.id.wizard_lebenspartner_firstname, "Lea");
        type(wizard, R.id.wizard_lebenspartner_name, "Lustig");
        type(wizard, R.id.wizard_lebenspartner_ahv, "756.1111.2222.33");
    }

    private static BasicData basicData() {
        return DataManager.getInstance().getBasicData();
    }

    /** The body of the application of that type the server received. */
    private static Map<?, ?> application(AppHost host, String type) {
        // Returns the body of the first entry with that type; if none matches, the error lists
        // everything recorded.
        for (Map<String, Object> application : host.server.applications) {
            if (type.equals(application.get("type"))) {
                return (Map<?, ?>) application.get("body");
            }
        }
        throw new AssertionError("no " + type + " in " + host.server.applications);
    }

    private static Object answer(Map<?, ?> body, String saveIdentifier) {
        // Looks through the body's "fragen" list for the saveIdentifier and returns its "antwort",
        // or null if no question matches.
        for (Object question : (List<?>) body.get("fragen")) {
            if (saveIdentifier.equals(((Map<?, ?>) question).get("saveIdentifier"))) {
                return ((Map<?, ?>) question).get("antwort");
            }
        }
        return null;
    }

    private static WizardActivity fromCalculator(AppHost host, Class<?> calculator, int button) {
        // top() is the front activity, the calculator here until its button opens the wizard.
        host.start(new Intent(RuntimeEnvironment.getApplication(), calculator));
        host.runUntil("open application", () -> host.top().findViewById(button).isEnabled());
        host.top().findViewById(button).performClick();
        return ready(host);
    }

    /** Starts the wizard with the extras its callers put. */
    private static WizardActivity start(AppHost host, WizardType type) {
        // The wizard reads its type from the WIZARD_TYPE extra as the type's name.
        host.start(new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
                .putExtra(WizardActivity.WIZARD_TYPE, type.getName()));
        return ready(host);
    }

    private static WizardActivity ready(AppHost host) {
        // Both conditions must hold: the activity exists and its pager has an adapter.
        host.runUntil("wizard", () -> host.current(WizardActivity.class) != null
                && pager(host.current(WizardActivity.class)).getAdapter() != null);
        return host.current(WizardActivity.class);
    }

    /** Turns the device: the wizard is recreated from its saved state. */
    private static WizardActivity rotate(AppHost host, WizardActivity wizard) {
        // recreate restarts the activity from its saved state, so the old reference must not be
        // used afterwards.
        host.recreate(wizard);
        return ready(host);
    }

    private static <T> T fragment(MainActivity main, Class<T> type) {
        // Returns the first fragment of the requested type, or fails the test.
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type);
    }

    private static ViewPager pager(WizardActivity wizard) {
        return wizard.findViewById(R.id.wizard_viewpager);
    }

    /** The page the pager shows now. */
    private static View page(WizardActivity wizard) {
        // The pager also keeps neighbouring pages as children in no fixed order, so the shown page
        // is the child whose private LayoutParams.position equals the current item, read by
        // reflection.
        ViewPager pager = pager(wizard);
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (position.getInt(pager.getChildAt(i).getLayoutParams()) == pager.getCurrentItem()) {
                    return pager.getChildAt(i);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A failed reflective read is turned into a test failure.
            throw new AssertionError(e);
        }
        // If no child matches, the current page is not laid out yet.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static String title(WizardActivity wizard) {
        return ((TextView) page(wizard).findViewById(R.id.wizard_title)).getText().toString();
    }

    private static void tap(WizardActivity wizard, int id) {
        // Ids such as wizard_next and wizard_yesno_yes appear on several pages, so the lookup is
        // limited to the shown page; idling then lets the pager move.
        page(wizard).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(WizardActivity wizard, int id, String text) {
        ((EditText) page(wizard).findViewById(id)).setText(text);
    }

    /**
     * Unlike tap, type does not idle, because setText posts nothing that the next step waits for.
     */
    private static void choose(WizardActivity wizard, int position) {
        ListView list = page(wizard).findViewById(R.id.wizard_list);
        // The click is given a newly built row view with its position and an id of 0, and idling
        // then runs the page change.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the summary list built for that key (Send, Sent, Bank …). */
    private static View row(WizardActivity wizard, String key) {
        // Looks up the summary row by the key of its WizardResumeData item and returns a newly
        // built view for it.
        ListView list = page(wizard).findViewById(R.id.wizard_resume_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((WizardResumeData) list.getAdapter().getItem(i)).getKey())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static ListView feedback(WizardActivity wizard) {
        // Reading the feedback list also asserts that it is visible.
        ListView list = wizard.findViewById(R.id.wizard_feedback_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static View feedbackRow(WizardActivity wizard, int position) {
        // feedback() runs twice here, so visibility is checked for both the adapter and the parent
        // list.
        return feedback(wizard).getAdapter().getView(position, null, feedback(wizard));
    }
}
