/*
 * Shows the user's profile data and lets them request an e-mail or address change, resend a
 * verification mail, toggle analytics and log out. onCreate binds the views and listeners, then
 * reloadData asks DataManager to run the basic-data loader. That loader's callback either stores
 * the result in basicData and renders it through updateGui, or shows the error view with a retry
 * button. Change requests run through loaders whose onCreateLoader reads its input from fields, so
 * those fields must be set before the loader starts. Each change callback shows a success or
 * failure dialog, reloads the data on success and destroys its own loader by the same fixed ID it
 * was started with.
 */
package ch.alredex.android.phone.profil;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.ResourceUtil;
import ch.alredex.android.helper.TextInputAlertDialogFragment;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.EmailChangeLoader;
import ch.alredex.android.loader.SendAddressChangeLoader;
import ch.alredex.android.loader.SendEmailVerificationLoader;
import ch.alredex.android.tablet.profil.ChangeAddressDialogFragment;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.WizardType;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements the address dialog callback so that ChangeAddressDialogFragment can hand the entered
 * address back through onAddressChanged.
 */
public class ProfilPhoneActivity extends AppCompatActivity implements ChangeAddressDialogFragment.AddressChangedChallback {

    /**
     * View references are all bound once in onCreate and written only by updateGui and the click
     * handlers afterwards.
     */
    private TextView companyTextView;
    private TextView nameTextView;
    private TextView birthdayTextView;
    private TextView eintrittTextView;
    private TextView sexTextView;
    private TextView bestandesgruppeTextView;
    private TextView emailTextView;
    private TextView mobileTextView;
    private TextView personalnumberTextView;
    private TextView beschaeftigungsgradTextView;
    private TextView jahreslohnTextView;
    private TextView jahreslohnSparenTextView;
    private TextView jahreslohnRisikoTextView;
    private TextView zivilstandTextView;
    private TextView ahvsvnTextView;
    private TextView privataddressTextView;
    private TextView ahvsvnTitleTextView;
    private TextView statusTextView;
    private Button emailNotVerified;
    private Button addressNotVerified;
    private Button addAddress;
    private TextView lebenspartnerTextView;
    private LinearLayout lebenspartnerLayout;
    private Button lebensPartnerAnmeldenButton;
    private Button showMore;
    private LinearLayout moreDataLayout;
    private Switch analyticsEnabledSwitch;
    private LinearLayout errorView;
    private TextView errorLabel;

    /**
     * Input for the pending change requests, held in fields because the loader callbacks build
     * their loaders from them in onCreateLoader rather than from a Bundle.
     */
    private String newEmailAddress;
    private String newStreet;
    private String newPostfach;
    private String newPLZ;
    private String newOrt;
    private String newLand;
    private int newLandCd;
    private String validFrom;
    private String newCivilStatus;

    /**
     * Null until the first successful load, so the menu handlers check it before use; updateGui
     * assumes it is set.
     */
    private BasicData basicData;

    /**
     * Created in onCreate and reused for every date shown by updateGui.
     */
    private SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);

        setContentView(R.layout.activity_profil);

        // FLAG_SECURE keeps the window out of screenshots and blanks it in the recent-apps
        // preview, since the screen shows personal and salary data.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Formats dates as day, month and year with dots, so 5 March 1980 becomes 05.03.1980.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        }

        companyTextView = findViewById(R.id.profile_company);
        nameTextView = findViewById(R.id.profile_name);
        birthdayTextView = findViewById(R.id.profile_birthdate);
        eintrittTextView = findViewById(R.id.profile_eintritt);
        sexTextView = findViewById(R.id.profile_sex);
        bestandesgruppeTextView = findViewById(R.id.profile_bestandesgruppe);
        emailTextView = findViewById(R.id.profile_email);
        mobileTextView = findViewById(R.id.profile_mobile);
        personalnumberTextView = findViewById(R.id.profile_personal_number);
        beschaeftigungsgradTextView = findViewById(R.id.profile_beschaeftigungsgrad);
        ahvsvnTextView = findViewById(R.id.profile_ahv_svn);
        ahvsvnTitleTextView = findViewById(R.id.profile_ahv_svn_title);
        statusTextView = findViewById(R.id.profile_status);
        zivilstandTextView = findViewById(R.id.profile_zivilstand);
        lebenspartnerLayout = findViewById(R.id.profil_lebenspartner_layout);
        lebenspartnerTextView = findViewById(R.id.profile_lebenspartner);
        lebensPartnerAnmeldenButton = findViewById(R.id.profile_lebenspartner_anmelden);
        privataddressTextView = findViewById(R.id.profile_address);
        jahreslohnTextView = findViewById(R.id.profile_jahreslohn);
        jahreslohnSparenTextView = findViewById(R.id.profile_jahreslohn_sparen);
        jahreslohnRisikoTextView = findViewById(R.id.profile_jahreslohn_risiko);
        showMore = findViewById(R.id.profile_more);
        moreDataLayout = findViewById(R.id.profil_more_data);
        Button logoutButton = findViewById(R.id.profil_logout);
        emailNotVerified = findViewById(R.id.profile_email_not_verified);
        addressNotVerified = findViewById(R.id.profile_address_not_verified);
        addAddress = findViewById(R.id.profile_add_address);
        analyticsEnabledSwitch = findViewById(R.id.profile_settings_analytics_enabled_switch);
        errorView = findViewById(R.id.profil_error_view);
        errorLabel = findViewById(R.id.profil_error_label);
        Button tryAgainButton = findViewById(R.id.profil_try_again);

        // Opens the wizard in partner mode and finishes this activity, so leaving the wizard does
        // not return to this profile screen.
        lebensPartnerAnmeldenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfilPhoneActivity.this, WizardActivity.class);
                intent.putExtra("wizardType", WizardType.Lebenspartner.getName());
                startActivity(intent);
                finish();
            }
        });

        // Only informs the user that an address change is still pending; nothing is sent.
        addressNotVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_alert_title),
                        getString(R.string.profile_pending_alert_message),
                        getString(R.string.ok),
                        "PENDING_ADDRESS_ALERT", getSupportFragmentManager(), false);
            }
        });

        // The dialog's positive button resends the verification mail; the other button only closes
        // it.
        emailNotVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_validation_title),
                        getString(R.string.profile_pending_validation_text),
                        getString(R.string.profile_pending_validation_resend),
                        getString(R.string.ok),
                        "PENDING_VALIDATION_ALERT", getSupportFragmentManager(), false, new MessageAlertDialogFragment.MessageAlertCallback() {
                            @Override
                            public void onPositiveResult() {
                                // restartLoader drops any earlier loader under this ID and starts
                                // a fresh one, so every tap sends again; the ID must match the
                                // destroyLoader call in emailVerificationCallback.
                                getSupportLoaderManager().restartLoader(23523442, null, emailVerificationCallback);
                            }
                        });
            }
        });

        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAddress();
            }
        });

        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the extra data section and the button label together, so a visible
                // section always shows the less label and a hidden one the more label.
                if (moreDataLayout.getVisibility() == View.VISIBLE) {
                    moreDataLayout.setVisibility(View.GONE);
                    showMore.setText(getString(R.string.profile_more));
                } else {
                    moreDataLayout.setVisibility(View.VISIBLE);
                    showMore.setText(getString(R.string.profile_less));
                }
            }
        });

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the setting back.
        analyticsEnabledSwitch.setChecked(AnalyticsLogger.areAnalyticsEnabled());

        analyticsEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AnalyticsLogger.setAnalyticsEnabled(isChecked);
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current access and ID tokens from the shared auth state to the logout
                // call.
                AppAuth.getInstance().logout(ProfilPhoneActivity.this,
                        AppAuth.getInstance().getAuthState().getAccessToken(),
                        AppAuth.getInstance().getAuthState().getIdToken());
            }
        });

        // Called last so every view and listener is bound before the loader callback can touch
        // them.
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logEvent(AnalyticsEvent.ProfileDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profil_menu, menu);
        return true;
    }

    /**
     * A second address change is refused while one is still open; if the data has not loaded yet,
     * nothing happens at all.
     */
    private void changeAddress() {
        if (basicData != null && basicData.isOpenAddressTask()) {
            MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning),
                    getString(R.string.profile_change_address_not_possible),
                    getString(R.string.ok),
                    "CHANGE_ADDRESS_NOT_POSSIBLE", getSupportFragmentManager(), false);
        } else if (basicData != null) {
            ChangeAddressDialogFragment.showChangeAddressDialogFragment(basicData, getSupportFragmentManager(), this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves like the back button instead of starting a new parent
            // activity.
            super.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.profile_lebenspartner_anmelden) {
            // Same flow as the partner button in onCreate: open the wizard in partner mode and
            // finish this activity.
            Intent intent = new Intent(ProfilPhoneActivity.this, WizardActivity.class);
            intent.putExtra("wizardType", WizardType.Lebenspartner.getName());
            startActivity(intent);
            finish();
        } else if (item.getItemId() == R.id.profile_change_privataddesse) {
            changeAddress();
        } else if (item.getItemId() == R.id.profile_change_email) {
            AnalyticsLogger.logEvent(AnalyticsEvent.EmailChangeDisplay);
            // The typed text is handed back through the callback; an empty or cancelled entry is
            // handled by the dialog fragment, not here.
            TextInputAlertDialogFragment.showTextInputFragment(getString(R.string.profile_change_email_title),
                    getString(R.string.profile_change_email_text), getString(R.string.send),
                    getString(R.string.cancel), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "CHANGE_EMAIL_TAG", getSupportFragmentManager(), new TextInputAlertDialogFragment.TextInputCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            // Sends only when the address differs from the stored one, or when the
                            // stored one is still unverified, so re-entering an unverified address
                            // requests the change again, while re-entering a verified one does
                            // nothing.
                            if (basicData != null && (!basicData.getEmail().equals(text) || !basicData.isEmailVerified())) {
                                // Must be set before performRequest, because
                                // sendEmailChangeCallback reads it when it creates the loader.
                                newEmailAddress = text;

                                // The long key 3454643 must match the int ID destroyed in
                                // sendEmailChangeCallback.
                                LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacks = new LongSparseArray<>();
                                loaderCallbacks.put(3454643L, sendEmailChangeCallback);
                                DataManager.getInstance().performRequest(loaderCallbacks, getSupportLoaderManager(), ProfilPhoneActivity.this);
                            }
                        }
                    });
        } else if (item.getItemId() == R.id.profile_change_zivilstand) {
            // Changing the civil status is not done here; the user only gets an information
            // dialog.
            MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning),
                    getString(R.string.profile_change_zivilstand_info),
                    getString(R.string.ok),
                    "CHANGE_ZIVILSTAND_INFO", getSupportFragmentManager(), false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts or restarts the basic-data load; used on start, by the retry button and after a
     * successful change.
     */
    private void reloadData() {
        // Hides any earlier error first, so a retry starts clean; basicDataCallback shows it again
        // if this load fails too.
        errorView.setVisibility(View.GONE);
        LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacks = new LongSparseArray<>();
        // Key 354521 must match the ID that basicDataCallback destroys after delivery.
        loaderCallbacks.put(354521L, basicDataCallback);
        DataManager.getInstance().performRequest(loaderCallbacks, getSupportLoaderManager(), this);
    }

    /**
     * Public with a single View parameter, the signature Android needs for a handler named in a
     * layout's onClick attribute.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }

    /**
     * Requires basicData to be non-null; it is only called from basicDataCallback right after a
     * successful load.
     */
    private void updateGui() {
        companyTextView.setText(basicData.getArbeitgeber());
        nameTextView.setText(basicData.getVorname() + " " + basicData.getName());

        // Shows the parsed birth date in the dd.MM.yyyy format, or falls back to the raw date text
        // when no parsed date is available.
        if (basicData.getGeburtsDate() != null) {
            birthdayTextView.setText(simpleDateFormat.format(basicData.getGeburtsDate()));
        } else {
            birthdayTextView.setText(basicData.getGeburtsDat());
        }

        if (basicData.getFirmaEintrittDate() != null) {
            eintrittTextView.setText(simpleDateFormat.format(basicData.getFirmaEintrittDate()));
        } else {
            eintrittTextView.setText(basicData.getFirmaEintrittDat());
        }

        // Looks the sex up as a string resource by name; resource names cannot contain ä, so a
        // value such as männlich is looked up as maennlich.
        sexTextView.setText(ResourceUtil.getStringResourceByName(ProfilPhoneActivity.this,
                basicData.getSex().replace("ä", "ae")));
        // Combines the full and short group names, for example Name A and NA become Name A (NA).
        bestandesgruppeTextView.setText(basicData.getBestandesGruppeBezeichnung() + " (" + basicData.getBestandesGruppeKurzBez() + ")");
        emailTextView.setText(basicData.getEmail());
        mobileTextView.setText(basicData.getMobile());
        personalnumberTextView.setText(basicData.getExternId());
        beschaeftigungsgradTextView.setText(NumberFormatters.getPercentFormatter().format(basicData.getGradBeschaeftigung()));

        // Shows the SVN with its own title when one is present, and the AHV number with the AHV
        // title otherwise, so the title always matches the number shown.
        if (basicData.getSvn() != null && !basicData.getSvn().isEmpty()) {
            ahvsvnTitleTextView.setText(getString(R.string.profile_svn));
            ahvsvnTextView.setText(basicData.getSvn());
        } else {
            ahvsvnTitleTextView.setText(getString(R.string.profile_ahv));
            ahvsvnTextView.setText(basicData.getAhv());
        }

        statusTextView.setText(basicData.getPlanAnschlussStatus());
        // Turns the civil status into a resource name by replacing spaces with underscores and
        // lowercasing it, so a value such as Eingetragene Partnerschaft becomes
        // eingetragene_partnerschaft.
        zivilstandTextView.setText(ResourceUtil.getStringResourceByName(ProfilPhoneActivity.this,
                basicData.getZivilstand().replace(" ", "_").toLowerCase()));

        // The partner section appears only for civil status code 8; it shows the partner's name if
        // one is known, otherwise the button to register a partner.
        if (basicData.getZivilstandCd() == 8) {
            lebenspartnerLayout.setVisibility(View.VISIBLE);

            if (basicData.getPartnerName().isEmpty()) {
                lebenspartnerTextView.setVisibility(View.GONE);
                lebenspartnerTextView.setText("");
                lebensPartnerAnmeldenButton.setVisibility(View.VISIBLE);
            } else {
                lebenspartnerTextView.setVisibility(View.VISIBLE);
                lebenspartnerTextView.setText(basicData.getPartnerName());
                lebensPartnerAnmeldenButton.setVisibility(View.GONE);
            }
        } else {
            lebenspartnerLayout.setVisibility(View.GONE);
        }

        // The address is shown only if both street and city are non-empty; if either is missing,
        // the add-address button takes its place.
        if ((basicData.getStrasse() == null || basicData.getStrasse().isEmpty())
                || (basicData.getOrt() == null || basicData.getOrt().isEmpty())){
            privataddressTextView.setVisibility(View.GONE);
            addAddress.setVisibility(View.VISIBLE);
        } else {
            privataddressTextView.setVisibility(View.VISIBLE);
            addAddress.setVisibility(View.GONE);
            // The address format string takes first name, last name, street, postcode and city in
            // that order.
            privataddressTextView.setText(String.format(Locale.getDefault(), getString(R.string.profile_adress_formatter),
                    basicData.getVorname(), basicData.getName(),
                    basicData.getStrasse(),
                    basicData.getPlz(),
                    basicData.getOrt()));
        }

        // The badge for unverified e-mail and the one for a pending address task follow the loaded
        // flags, so they update after every reload.
        if (basicData.isEmailVerified()) {
            emailNotVerified.setVisibility(View.GONE);
        } else {
            emailNotVerified.setVisibility(View.VISIBLE);
        }

        if (basicData.isOpenAddressTask()) {
            addressNotVerified.setVisibility(View.VISIBLE);
        } else {
            addressNotVerified.setVisibility(View.GONE);
        }

        // The reported, savings and insured salaries all use the shared currency formatter.
        jahreslohnTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet()));
        jahreslohnSparenTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnSpar()));
        jahreslohnRisikoTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnVersichert()));
    }

    @Override
    public void onAddressChanged(String street, String extra, String plz, String city, String land, int landCd, String validFromDate) {
        newStreet = street;
        newPostfach = extra;
        newPLZ = plz;
        newOrt = city;
        newLand = land;
        newLandCd = landCd;
        validFrom = validFromDate;

        // The ID must match the destroyLoader call in addressChangeCallback; restartLoader makes
        // every submission run a fresh request.
        getSupportLoaderManager().restartLoader(2342363, null, addressChangeCallback);
    }

    /*
    Loaders
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int loaderId, final Bundle bundle) {
            // Creates the loader that fetches the basic data and wraps either the result or the
            // exception.
            return new BasicDataLoader(ProfilPhoneActivity.this, true);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> result) {
            // A non-null result replaces basicData and redraws the screen; otherwise the exception
            // goes to ErrorHandler.
            if (result.getResult() != null) {
                basicData = result.getResult();
                updateGui();
            } else {
                // The error view and its text are shown only when ErrorHandler returns true for
                // this exception; otherwise the screen is left as it was.
                if (ErrorHandler.handleException(ProfilPhoneActivity.this, result.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(ProfilPhoneActivity.this));
                }
            }

            // Destroying the loader after delivery stops LoaderManager from delivering the same
            // result again, for example after rotation, and lets reloadData start a fresh load.
            getSupportLoaderManager().destroyLoader(354521);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) { }
    };

    private final LoaderManager.LoaderCallbacks<Boolean> emailVerificationCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            // The loader sends the verification mail again for the current e-mail address.
            return new SendEmailVerificationLoader(ProfilPhoneActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            // Only tears down the loader once the resend finishes, whatever the result, so a later
            // tap starts a new request.
            getSupportLoaderManager().destroyLoader(23523442);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) { }
    };

    private final LoaderManager.LoaderCallbacks<Boolean> sendEmailChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Uses the address stored by the text input callback just before the request started.
            return new EmailChangeLoader(ProfilPhoneActivity.this, newEmailAddress);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            // On failure only an error dialog is shown and basicData stays as it was.
            if (!result) {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.error),
                        getString(R.string.send_nok_tryagain),
                        getString(R.string.ok),
                        "CHANGE_EMAIL_ALERT_FAILED",
                        getSupportFragmentManager(), true);
            } else {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.success),
                        getString(R.string.profile_change_email_success),
                        getString(R.string.ok),
                        "CHANGE_EMAIL_ALERT_SUCCESS",
                        getSupportFragmentManager(), true);

                // Reloads on success so the e-mail field and its verification badge show the new
                // state.
                reloadData();
            }

            // Destroyed in both branches, so a redelivered result cannot show the dialog twice.
            getSupportLoaderManager().destroyLoader(3454643);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<Boolean> addressChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Builds the request from the fields filled in by onAddressChanged.
            return new SendAddressChangeLoader(ProfilPhoneActivity.this, newStreet, newPostfach, newPLZ,
                    newOrt, newLand, newLandCd, validFrom);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            // On failure only an error dialog is shown and basicData stays as it was.
            if (!result) {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.error),
                        getString(R.string.profile_address_nok),
                        getString(R.string.ok),
                        "CHANGE_ADDRESS_ALERT_FAILED",
                        getSupportFragmentManager(), true);
            } else {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.success),
                        getString(R.string.profile_address_ok),
                        getString(R.string.ok),
                        "CHANGE_ADDRESS_ALERT_SUCCESS",
                        getSupportFragmentManager(), true);

                // Reloads on success so the open-address flag, and with it the pending badge and
                // the menu check, reflect the new request.
                reloadData();
            }

            // Destroyed in both branches, so the next address change starts a fresh loader under
            // the same ID.
            getSupportLoaderManager().destroyLoader(2342363);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };
}
