/*
 * Robolectric tests that drive the profile screen through its phone activity and its tablet
 * fragment, against the server held by a fresh AppHost in every test. Each test logs a test
 * account in, opens the profile with phoneProfile or tabletProfile, then clicks views or menu
 * items and waits with runUntil for the server round trip before asserting on shown texts,
 * visibility, or what the server recorded in its applications list and emailTokens map. Several
 * tests edit an account's basicData JSON on the server through basicDataOf, then finish and reopen
 * the profile, because the change only shows once the screen loads its data again.
 */
package ch.alredex.android.profil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.phone.profil.ProfilPhoneActivity;
import ch.alredex.android.tablet.profil.ProfilFragment;
import ch.alredex.android.tablet.rechner.WizardActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.roughike.bottombar.BottomBar;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Uses the runner that AppHost provides; the class keeps no fields, so every test starts from its
 * own AppHost instance and shares nothing with the others.
 */
@RunWith(AppHost.Runner.class)
public class ProfilJobsTest {

    // ---------------------------------------------------------------- jobs, phone and tablet

    @Test
    public void profileViewOnPhoneShowsMoreAndLess() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("anna", "Anna-2026"));
        List<String> texts = AppHost.texts(profile.getWindow().getDecorView());
        // The address is expected as a single text whose lines, split by newlines, are the name,
        // the street and the postcode with the town.
        assertTrue(texts.containsAll(List.of("Anna Muster", "Weiblich", "Verheiratet", "756.1234.5678.97",
                "Anna Muster\nBahnhofstrasse 12\n8001 Zürich")));
        // The extra data section starts collapsed; each click on the toggle flips its visibility
        // and swaps the toggle's label between the less and more strings, so two clicks return to
        // the start.
        View more = profile.findViewById(R.id.profil_more_data);
        assertEquals(View.GONE, more.getVisibility());
        profile.findViewById(R.id.profile_more).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        // This number sits only in the collapsed part, so it can only be checked after the first
        // click; on the tablet it is among the texts shown at once.
        assertTrue(AppHost.texts(more).contains("100234"));
        assertEquals(profile.getString(R.string.profile_less), text(profile, R.id.profile_more));
        profile.findViewById(R.id.profile_more).performClick();
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(profile.getString(R.string.profile_more), text(profile, R.id.profile_more));
    }

    @Test
    public void profileViewOnPhoneLeavesACivilStatusWithoutTextEmpty() {
        AppHost host = new AppHost();
        // Gives the account a status that the test name calls one without text; the expected field
        // value is the empty string, not the server's raw wording.
        basicDataOf(host, "anna").addProperty("zivilstand", "Getrennt");
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("anna", "Anna-2026"));
        assertEquals("", text(profile, R.id.profile_zivilstand));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void profileViewOnTablet() {
        // On a large landscape screen the profile is a fragment inside MainActivity, and the data
        // that needs the toggle on the phone is already among the shown texts.
        AppHost host = new AppHost();
        View profile = tabletProfile(host, host.logIn("anna", "Anna-2026"));
        assertTrue(AppHost.texts(profile).containsAll(List.of("Anna Muster", "Weiblich", "Verheiratet",
                "Anna Muster\nBahnhofstrasse 12\n8001 Zürich", "100234", "Angestellte (ANG)")));
        // For this account both the partner row and the unverified-email badge stay hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.profil_lebenspartner_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_email_not_verified).getVisibility());
    }

    @Test
    public void changeEmailAndResendVerificationOnPhone() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("anna", "Anna-2026"));
        // On the phone the change-email action is an options-menu item; on the tablet it is a
        // button in the fragment's view, and both then run changeEmailAndResend.
        shadowOf(profile).clickMenuItem(R.id.profile_change_email);
        changeEmailAndResend(host, profile, profile.getWindow().getDecorView());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void changeEmailAndResendVerificationOnTablet() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        View profile = tabletProfile(host, main);
        profile.findViewById(R.id.profile_change_email).performClick();
        // Dialogs are looked up on MainActivity, which hosts the fragment, while the texts and
        // badges are read from the fragment's own view.
        changeEmailAndResend(host, main, profile);
    }

    @Test
    public void changeAddressOnPhone() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("anna", "Anna-2026"));
        shadowOf(profile).clickMenuItem(R.id.profile_change_privataddesse);
        // With a null postcode the stored postcode and town stay in the dialog, which is why the
        // request body still carries 8001.
        sendAddress(host, profile, "Seestrasse 5", null, null);
        // The address-not-verified badge is the visible sign that an application is open.
        host.runUntil("pending badge", () -> profile.findViewById(R.id.profile_address_not_verified).getVisibility() == View.VISIBLE);
        // The first recorded application's body is read as a map; user holds the full display name
        // and country the English country name.
        Map<?, ?> body = (Map<?, ?>) host.server.applications.get(0).get("body");
        assertEquals("Seestrasse 5", body.get("strasse"));
        assertEquals("8001", body.get("plz"));
        assertEquals("Switzerland", body.get("country"));
        assertEquals("Anna Muster", body.get("user"));
    }

    @Test
    public void addAddressOnPhoneRefusedWhileOneIsOpen() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("beat", "Beat-2026")); // no address
        // For the account without an address the add button is visible and opens the same address
        // dialog.
        View add = profile.findViewById(R.id.profile_add_address);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        sendAddress(host, profile, "Marktgasse 1", "3011", "Bern");
        assertEquals("Bern", ((Map<?, ?>) host.server.applications.get(0).get("body")).get("ort"));
        host.runUntil("pending badge", () -> profile.findViewById(R.id.profile_address_not_verified).getVisibility() == View.VISIBLE);
        // A second click while an application is open must show the refusal dialog and must not
        // open the address dialog again.
        add.performClick();
        host.runUntil("refusal", () -> AppHost.shown(profile, "CHANGE_ADDRESS_NOT_POSSIBLE") != null);
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("CHANGE_ADDRESS_DIALOG"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void changeAddressOnTabletRefusedWhileOneIsOpen() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        View profile = tabletProfile(host, main);
        profile.findViewById(R.id.profile_change_address).performClick();
        sendAddress(host, main, "Seestrasse 5", null, null);
        host.runUntil("pending badge", () -> profile.findViewById(R.id.profile_address_not_verified).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.profile_change_address).performClick();
        host.runUntil("refusal", () -> AppHost.shown(main, "CHANGE_ADDRESS_NOT_POSSIBLE") != null);
        // Still exactly one application: the refused second attempt sent nothing to the server.
        assertEquals(1, host.server.applications.size());
    }

    @Test
    public void registerLifePartnerOnPhone() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("beat", "Beat-2026"));
        // Registering a partner leaves the profile: the activity finishes and the wizard opens
        // with the title for this case.
        profile.findViewById(R.id.profile_lebenspartner_anmelden).performClick();
        host.runUntil("wizard", () -> host.current(WizardActivity.class) != null);
        assertTrue(profile.isFinishing());
        WizardActivity wizard = host.current(WizardActivity.class);
        assertEquals("Register a life partner", text(wizard, R.id.wizard_title));
    }

    @Test
    public void analyticsSwitchOnPhone() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        ProfilPhoneActivity profile = phoneProfile(host, main);
        Switch analytics = profile.findViewById(R.id.profile_settings_analytics_enabled_switch);
        // Analytics start enabled; the click writes the setting straight to UserStorage, and a
        // profile opened later reads the stored value back.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(UserStorage.getInstance().areAnalyticsEnabled());
        // Finishing first lets phoneProfile wait for a new instance rather than find this one
        // still current.
        profile.finish();
        ProfilPhoneActivity again = phoneProfile(host, main);
        assertFalse(((Switch) again.findViewById(R.id.profile_settings_analytics_enabled_switch)).isChecked());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void analyticsSwitchOnTablet() {
        AppHost host = new AppHost();
        View profile = tabletProfile(host, host.logIn("anna", "Anna-2026"));
        Switch analytics = profile.findViewById(R.id.profile_settings_analytics_enabled_switch);
        // Two clicks turn the stored flag off and back on, showing that the tablet switch writes
        // through on each change.
        analytics.performClick();
        assertFalse(UserStorage.getInstance().areAnalyticsEnabled());
        analytics.performClick();
        assertTrue(UserStorage.getInstance().areAnalyticsEnabled());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void addressDialogSendsOnlyACompleteChangedAddress() {
        AppHost host = new AppHost();
        ProfilPhoneActivity profile = phoneProfile(host, host.logIn("anna", "Anna-2026"));
        shadowOf(profile).clickMenuItem(R.id.profile_change_privataddesse);
        DialogFragment dialog = dialog(host, profile, "CHANGE_ADDRESS_DIALOG");
        View view = dialog.getDialog().getWindow().getDecorView();
        // The positive button's enabled state reflects the dialog's validation; the steps below
        // change one thing at a time from a state where all the other rules hold.
        View send = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());                       // as stored
        field(view, R.id.profile_change_address_street).setText("Seestrasse 5");
        assertTrue(send.isEnabled());
        field(view, R.id.profile_change_address_plz).setText("800");
        assertFalse(send.isEnabled());                       // postcode too short
        field(view, R.id.profile_change_address_plz).setText("8001");
        // With the stored postcode and street back, the address equals the stored one again, so
        // sending turns off although every field is valid.
        field(view, R.id.profile_change_address_street).setText("Bahnhofstrasse 12");
        assertFalse(send.isEnabled());                       // unchanged again
        // A post-box line alone is enough of a change to allow sending.
        field(view, R.id.profile_change_address_postfach).setText("Postfach 7");
        assertTrue(send.isEnabled());
        field(view, R.id.profile_change_address_postfach).setText("");
        // Emptying the town disables sending even though the post box is cleared again.
        field(view, R.id.profile_change_address_ort).setText("");
        assertFalse(send.isEnabled());                       // no town
        field(view, R.id.profile_change_address_ort).setText("Zürich");
        ((RadioButton) ((RadioGroup) view.findViewById(R.id.profile_change_address_land)).getChildAt(1)).setChecked(true);
        assertTrue(send.isEnabled());                        // another country

        // turned: the dialog the system recreates takes typing
        DialogFragment again = dialog(host, host.recreate(profile), "CHANGE_ADDRESS_DIALOG");
        // The activity is recreated and the dialog is found again by its tag; typing in the
        // restored dialog and seeing the button turn on shows its validation still reacts after
        // recreation.
        View restored = again.getDialog().getWindow().getDecorView();
        field(restored, R.id.profile_change_address_street).setText("Seestrasse 6");
        ((RadioButton) ((RadioGroup) restored.findViewById(R.id.profile_change_address_land)).getChildAt(0)).setChecked(true);
        assertTrue(((AlertDialog) again.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void emailSentOnlyWhenChangedOrUnverified() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("anna", "Anna-2026");
        ProfilPhoneActivity profile = phoneProfile(host, main);
        enterEmail(host, profile, "anna.muster@example.ch"); // the verified address again
        // Idling the main looper lets any reply arrive; with the unchanged verified address
        // neither the success dialog nor a new email token appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("CHANGE_EMAIL_ALERT_SUCCESS"));
        assertTrue(host.server.emailTokens.isEmpty());

        // Marks the e-mail unverified on the server; the profile reopened below loads this, and
        // then the same address is worth sending.
        basicDataOf(host, "anna").addProperty("emailVerified", false);
        profile.finish();
        ProfilPhoneActivity again = phoneProfile(host, main);
        enterEmail(host, again, "anna.muster@example.ch"); // the same, not yet verified: sent again
        host.runUntil("confirmation", () -> AppHost.shown(again, "CHANGE_EMAIL_ALERT_SUCCESS") != null);
        // emailTokens maps each token to an account name, so a value equal to the account shows
        // that a verification mail was issued.
        assertTrue(host.server.emailTokens.containsValue("anna"));
    }

    @Test
    public void partnerRowOnlyForCivilStatus8() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("beat", "Beat-2026");
        ProfilPhoneActivity profile = phoneProfile(host, main);
        // This account's civil status has the partner code and no partner is stored, so the row
        // and its register button both show.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profil_lebenspartner_layout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_lebenspartner_anmelden).getVisibility());

        // Once a partner name is stored the row shows it and the register button hides.
        basicDataOf(host, "beat").addProperty("partnerName", "Lea Lustig");
        profile.finish();
        profile = phoneProfile(host, main);
        assertEquals("Lea Lustig", text(profile, R.id.profile_lebenspartner));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_lebenspartner_anmelden).getVisibility());

        // Changing the status code to 1 with its text hides the whole row, although the partner
        // name is still stored.
        basicDataOf(host, "beat").addProperty("zivilstandCd", 1);
        basicDataOf(host, "beat").addProperty("zivilstand", "Ledig");
        profile.finish();
        profile = phoneProfile(host, main);
        assertEquals(View.GONE, profile.findViewById(R.id.profil_lebenspartner_layout).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the profile from the main menu, as a phone user does, and waits for its data. */
    private static ProfilPhoneActivity phoneProfile(AppHost host, MainActivity main) {
        // Remembers the profile current before the click, so the wait below cannot be met by an
        // older instance still on screen.
        ProfilPhoneActivity before = host.current(ProfilPhoneActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_profil);
        // Waits for both a new instance and a non-empty name field, the sign that the profile data
        // has arrived.
        host.runUntil("profile", () -> host.current(ProfilPhoneActivity.class) != before
                && text(host.current(ProfilPhoneActivity.class), R.id.profile_name).length() > 0);
        return host.current(ProfilPhoneActivity.class);
    }

    /** Opens the profile tab of the tablet's bottom bar and waits for its data. */
    private static View tabletProfile(AppHost host, MainActivity main) {
        ((BottomBar) main.findViewById(R.id.navigation)).getTabWithId(R.id.navigation_profil).performClick();
        // Searches the fragments present after the tab click; if more than one ProfilFragment were
        // listed, the last one would win.
        View profile = null;
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfilFragment) {
                profile = ((ProfilFragment) fragment).getView();
            }
        }
        // The copy is needed because the lambda below cannot capture a local variable that is
        // assigned more than once.
        View view = profile;
        host.runUntil("profile", () -> ((TextView) view.findViewById(R.id.profile_name)).length() > 0);
        return view;
    }

    private static void changeEmailAndResend(AppHost host, FragmentActivity activity, View profile) {
        // Changes the address, waits for the success dialog, checks the server stored it, waits
        // for the reloaded profile to show it with the unverified badge, and only then asks for a
        // resend.
        typeEmail(host, activity, "anna.neu@example.ch");
        host.runUntil("confirmation", () -> AppHost.shown(activity, "CHANGE_EMAIL_ALERT_SUCCESS") != null);
        assertEquals("anna.neu@example.ch", basicDataOf(host, "anna").get("email").getAsString());
        host.runUntil("reloaded", () -> AppHost.texts(profile).contains("anna.neu@example.ch")
                && profile.findViewById(R.id.profile_email_not_verified).getVisibility() == View.VISIBLE);
        AppHost.press(AppHost.shown(activity, "CHANGE_EMAIL_ALERT_SUCCESS"), DialogInterface.BUTTON_POSITIVE);
        // Keeps the token issued for the change, so the last wait can tell a fresh token from this
        // one.
        String token = host.server.emailTokens.keySet().iterator().next();

        // Tapping the unverified badge opens the pending-validation dialog, whose positive button
        // requests a new mail.
        profile.findViewById(R.id.profile_email_not_verified).performClick();
        AppHost.press(dialog(host, activity, "PENDING_VALIDATION_ALERT"), DialogInterface.BUTTON_POSITIVE);
        // The first token must be gone and a token for this account present, so the resend removed
        // the first token rather than only adding one.
        host.runUntil("new verification", () -> !host.server.emailTokens.containsKey(token)
                && host.server.emailTokens.containsValue("anna"));
    }

    private static void enterEmail(AppHost host, ProfilPhoneActivity profile, String email) {
        shadowOf(profile).clickMenuItem(R.id.profile_change_email);
        typeEmail(host, profile, email);
    }

    private static void typeEmail(AppHost host, FragmentActivity activity, String email) {
        // Fills the first EditText that AppHost.find returns in the dialog and confirms with the
        // positive button.
        DialogFragment dialog = dialog(host, activity, "CHANGE_EMAIL_TAG");
        AppHost.find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText(email);
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Fills the open address dialog (null keeps a field) and sends it; waits for the server. */
    private static void sendAddress(AppHost host, FragmentActivity activity, String street, String plz, String ort) {
        View view = dialog(host, activity, "CHANGE_ADDRESS_DIALOG").getDialog().getWindow().getDecorView();
        field(view, R.id.profile_change_address_street).setText(street);
        // Postcode and town are set together, so a null postcode also keeps the stored town.
        if (plz != null) {
            field(view, R.id.profile_change_address_plz).setText(plz);
            field(view, R.id.profile_change_address_ort).setText(ort);
        }
        AppHost.press(AppHost.shown(activity, "CHANGE_ADDRESS_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        // Waits for both the server's application and the success dialog; the assertion after it
        // checks that the first application is an address change.
        host.runUntil("address change", () -> !host.server.applications.isEmpty()
                && AppHost.shown(activity, "CHANGE_ADDRESS_ALERT_SUCCESS") != null);
        assertEquals("address", host.server.applications.get(0).get("type"));
    }

    private static DialogFragment dialog(AppHost host, FragmentActivity activity, String tag) {
        // The tag doubles as the wait's label, so a wait that never ends names the dialog that did
        // not show.
        host.runUntil(tag, () -> AppHost.shown(activity, tag) != null);
        return AppHost.shown(activity, tag);
    }

    private static EditText field(View root, int id) {
        return root.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JsonObject basicDataOf(AppHost host, String user) {
        // Walks the server's persons array and returns the matching account's basicData object
        // itself, so edits through it change what the server answers next.
        for (JsonElement person : host.server.data.getAsJsonArray("persons")) {
            JsonElement name = person.getAsJsonObject().get("username");
            // Entries whose username is JSON null are skipped.
            if (!name.isJsonNull() && name.getAsString().equals(user)) {
                return person.getAsJsonObject().getAsJsonObject("basicData");
            }
        }
        // An unknown account fails the test with its name as the message.
        throw new AssertionError(user);
    }
}
