/*
 * Lets a user simulate a voluntary pension-fund purchase and see its effect on retirement capital,
 * pension and tax. onCreate wires the views and starts a basic-data load. Its result sets the
 * slider's step size and range, fills the form and triggers the three estimates: new capital
 * computed locally, pension increase and tax saving each fetched by a loader. Form input lives
 * both in the widgets and in the enteredValues map, which is written to UserStorage as JSON on
 * close and read back on the next start. The apply button either blocks, opens the purchase
 * wizard, or reloads basic data to recheck e-mail verification first.
 */
package ch.alredex.android.tablet.rechner.einkaufsrechner;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.EinkaufsrechnerPostData;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.ResourceUtil;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.EinkaufsrechnerDataLoader;
import ch.alredex.android.loader.EinkaufsrechnerSteuerersparnisLoader;
import ch.alredex.android.loader.SendEmailVerificationLoader;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.WizardType;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All loader requests go through DataManager.performRequest with a fixed ID per purpose: 6765865
 * basic data, 8658697 tax saving, 34643736 pension increase and 46365345 verification mail. Each
 * result callback destroys its own loader, so the next request under that ID starts from
 * onCreateLoader and reads the then-current field values.
 */
public class EinkaufsrechnerActivity extends AppCompatActivity {

    /**
     * Callback handed to showPopup, which calls it with the label the user picked before closing
     * the popup.
     */
    private interface ValueSelected {
        void onValueSelected(String value);
    }

    /**
     * Null until the first successful basic-data load. changeDisableState and
     * updateSteuerersparnis treat null as "not ready", and the slider stays disabled until it is
     * set.
     */
    private BasicData basicData;

    private TextView maxEinkaufsTextView;
    private TextView altersguthabenBisherTextView;
    private TextView altersguthabenNeuTextView;
    private TextView rentenerhoehungTextView;
    private TextView steuerersparnisTextView;
    private TextView einkaufsbetragTextView;
    private ProgressBar steuerersparnisProgress;
    private ProgressBar rentenerhoehungProgress;

    private SeekBar einkaufsbetragSeekBar;
    private Button antragOeffnenButton;

    private EditText steuerbaresEinkommenEditText;
    private EditText plzEditText;
    private Switch ausserhalbSchweizSwitch;
    private Switch quellensteuerSwitch;
    private Switch speichernSwitch;

    private TextView steuerbaresEinkommenTitle;
    private TextView plzTitle;
    private TextView zivilstandTitle;
    private TextView childTitle;
    private TextView konfessionTitle;
    private Button zivilstandButton;
    private Button childsButton;
    private Button konfessionButton;

    /**
     * Holds the form state under the keys steuerbaresEinkommen, plz, zivilstand, childs,
     * konfession, wohnhaftAusserhalb and quellensteuerpflichtig. Text choices are stored as the
     * localized labels the buttons show, and the two flags as Booleans. That keeps every value a
     * String or Boolean, so the casts after a Gson round trip hold.
     */
    private Map<String, Object> enteredValues = new HashMap<>();

    private TabLayout einkaufsrechnerTabLayout;

    private LinearLayout tippsLayout;
    private LinearLayout steuerberechnungLayout;
    /**
     * Amount of one slider step. The selected purchase is (progress + 1) * step, capped at the
     * maximum purchase. It stays 0 until basic data has loaded.
     */
    private int einkaufsrechnerStepSize;
    /**
     * Set when the apply button has to reload basic data before opening the wizard. It is passed
     * to BasicDataLoader and makes onLoadFinished take the wizard branch instead of refilling the
     * form.
     */
    private boolean reloadForWizardStart = false;

    /**
     * Request body built by updateSteuerersparnis just before the tax request. The tax loader
     * reads this field when it is created, so it must be assigned first.
     */
    private EinkaufsrechnerPostData postData;

    private LinearLayout errorView;
    private TextView errorLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_einkaufsrechner);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setTitle(getString(R.string.einkaufsrechner_title).toUpperCase());

        maxEinkaufsTextView = findViewById(R.id.einkaufsrechner_maxeinkauf);
        altersguthabenBisherTextView = findViewById(R.id.einkaufsrechner_alterguthaben_bisher);
        altersguthabenNeuTextView = findViewById(R.id.einkaufsrechner_alterguthaben_neu);
        rentenerhoehungTextView = findViewById(R.id.einkaufsrechner_rentenerhoehung);
        Button berechnungButton = findViewById(R.id.einkaufsrechner_berechnung);
        steuerersparnisTextView = findViewById(R.id.einkaufsrechner_steuerersparnis);
        einkaufsbetragTextView = findViewById(R.id.einkaufsrechner_einkaufsbetrag);
        einkaufsbetragSeekBar = findViewById(R.id.einkaufsrechner_einkaufsbetrag_seekbar);
        antragOeffnenButton = findViewById(R.id.einkaufsrechner_antrag);
        einkaufsrechnerTabLayout = findViewById(R.id.einkaufsrechner_tab_layout);

        tippsLayout = findViewById(R.id.einkaufsrechner_tipps_layout);
        steuerberechnungLayout = findViewById(R.id.einkaufsrechner_berechnung_layout);

        steuerbaresEinkommenTitle = findViewById(R.id.einkaufsrechner_steuerbares_einkommen_title);
        steuerbaresEinkommenEditText = findViewById(R.id.einkaufsrechner_steuerbares_einkommen);
        plzTitle = findViewById(R.id.einkaufsrechner_plz_title);
        plzEditText = findViewById(R.id.einkaufsrechner_plz);
        zivilstandTitle = findViewById(R.id.einkaufsrechner_zivilstand_title);
        zivilstandButton = findViewById(R.id.einkaufsrechner_zivilstand);
        childTitle = findViewById(R.id.einkaufsrechner_childs_title);
        childsButton = findViewById(R.id.einkaufsrechner_childs);
        konfessionTitle = findViewById(R.id.einkaufsrechner_konfession_title);
        konfessionButton = findViewById(R.id.einkaufsrechner_konfession);
        ausserhalbSchweizSwitch = findViewById(R.id.einaufsrechner_ausserhalb_schweiz);
        quellensteuerSwitch = findViewById(R.id.einaufsrechner_quellensteuer);
        speichernSwitch = findViewById(R.id.einaufsrechner_speichern);

        steuerersparnisProgress = findViewById(R.id.einkaufsrechner_steuerersparnis_progress);
        rentenerhoehungProgress = findViewById(R.id.einkaufsrechner_rentenerhoehung_progress);

        errorView = findViewById(R.id.einkaufsrechner_error_view);
        errorLabel = findViewById(R.id.einkaufsrechner_error_label);
        Button errorReloadButton = findViewById(R.id.einkaufsrechner_try_again);

        // When wizard data for a purchase is already stored, this screen closes and the purchase
        // wizard opens instead.
        if (UserStorage.getInstance().getEinkaufswizardData() != null) {
            finish();
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra("wizardType", WizardType.Einkauf.getName());
            startActivity(intent);
        }
        // The slider stays locked until basic data provides a maximum purchase above zero.
        einkaufsbetragSeekBar.setEnabled(false);

        einkaufsrechnerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the tips, and any other tab shows the tax calculation.
                if (einkaufsrechnerTabLayout.getSelectedTabPosition() == 0) {
                    tippsLayout.setVisibility(View.VISIBLE);
                    steuerberechnungLayout.setVisibility(View.GONE);
                } else {
                    tippsLayout.setVisibility(View.GONE);
                    steuerberechnungLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        zivilstandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZivilstandPopup();
            }
        });
        childsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChildsPopup();
            }
        });
        konfessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKonfessionPopup();
            }
        });

        // Switches to the calculation tab. Selecting tab 1 also fires the tab listener, which
        // applies the same visibility.
        berechnungButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tippsLayout.setVisibility(View.GONE);
                steuerberechnungLayout.setVisibility(View.VISIBLE);
                einkaufsrechnerTabLayout.getTabAt(1).select();
            }
        });

        einkaufsbetragSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (basicData != null) {
                    double value = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
                    einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(value));
                }
                else {
                    einkaufsbetragTextView.setText("");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSteuerersparnis();
                updateRentenErsparnis();
                updateAltersguthabenNeu();
                AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorSimulation);
            }
        });

        ausserhalbSchweizSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is mirrored into enteredValues so the saved state matches the switch.
                // Either flag being on disables the tax inputs and makes updateSteuerersparnis
                // show "-".
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                changeDisableState();
                updateSteuerersparnis();
            }
        });

        quellensteuerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());
                changeDisableState();
                updateSteuerersparnis();
            }
        });

        // Shared by the income and postcode fields. Every edit re-evaluates which inputs are
        // enabled and the red postcode colour, then requests a new tax estimate.
        TextWatcher valueChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeDisableState();
                updateSteuerersparnis();
            }
        };

        steuerbaresEinkommenEditText.addTextChangedListener(valueChangeWatcher);
        plzEditText.addTextChangedListener(valueChangeWatcher);

        // Restore happens after the listeners are attached, so setText and setChecked below fire
        // them. Because basicData is still null at this point, the tax field only shows "-".
        if (UserStorage.getInstance().getSaveEinkaufsrechnerData()) {
            String enteredValuesString = UserStorage.getInstance().getEinkaufsrechnerData();
            if (!enteredValuesString.isEmpty()) {
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                // Replaces the default map with the stored one. Values come back as the Strings
                // and Booleans they were saved as.
                enteredValues = new Gson().fromJson(enteredValuesString, type);

                steuerbaresEinkommenEditText.setText((String) enteredValues.get("steuerbaresEinkommen"));
                plzEditText.setText((String) enteredValues.get("plz"));
                childsButton.setText((String) enteredValues.get("childs"));
                konfessionButton.setText((String) enteredValues.get("konfession"));
                zivilstandButton.setText((String) enteredValues.get("zivilstand"));
                ausserhalbSchweizSwitch.setChecked((Boolean) enteredValues.get("wohnhaftAusserhalb"));
                quellensteuerSwitch.setChecked((Boolean) enteredValues.get("quellensteuerpflichtig"));

                // The save switch shows as on only when stored data was actually found. An empty
                // stored string leaves it at its layout default.
                speichernSwitch.setChecked(true);
            }
        }
        else {
            speichernSwitch.setChecked(false);
        }

        antragOeffnenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (basicData != null && basicData.getKapitalbezugWef() > 0.0) {
                    MessageAlertDialogFragment.showMessageFragment(EinkaufsrechnerActivity.this.getString(R.string.warning),
                            EinkaufsrechnerActivity.this.getString(R.string.einkaufsrechner_rechner_wef_kapitalbezug),
                            EinkaufsrechnerActivity.this.getString(R.string.ok), "WEF_KAPITALBEZUG_0_TAG", getSupportFragmentManager(), true);
                }
                else if (basicData != null && basicData.isEmailVerified()) {
                    Intent intent = new Intent(EinkaufsrechnerActivity.this, WizardActivity.class);
                    intent.putExtra("wizardType", WizardType.Einkauf.getName());
                    // Math.min with a double makes the extra a double. It is the same capped
                    // amount the slider label shows.
                    intent.putExtra("einkaufBetrag",  Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax()));
                    startActivity(intent);
                    finish();
                }
                else {
                    // Must be set before the request, since onCreateLoader passes it to
                    // BasicDataLoader and onLoadFinished uses it to choose the wizard branch.
                    reloadForWizardStart = true;
                    LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                    callbacks.put(6765865L, basicDataCallback);
                    DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), EinkaufsrechnerActivity.this);
                }
            }
        });

        // Runs before basic data exists, so every tax input starts disabled and grey.
        changeDisableState();

        errorReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel and repeats the basic-data request. A new failure shows
                // the panel again from onLoadFinished.
                errorView.setVisibility(View.GONE);
                LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                callbacks.put(6765865L, basicDataCallback);
                DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), EinkaufsrechnerActivity.this);
            }
        });

        // Initial basic-data load. Everything that depends on the profile happens in
        // basicDataCallback.onLoadFinished.
        LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
        callbacks.put(6765865L, basicDataCallback);
        DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not only on the first display.
        AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorDisplay);
    }

    /**
     * Handles three outcomes: a reload for the wizard, a normal load that fills the form, and a
     * failure that may show the error panel.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {

        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, @Nullable Bundle args) {
            return new BasicDataLoader(EinkaufsrechnerActivity.this, reloadForWizardStart);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {

            // Wizard branch. The flag is cleared first so that later basic-data loads take the
            // normal branch again.
            if (data.getResult() != null && reloadForWizardStart) {
                basicData = data.getResult();

                reloadForWizardStart = false;

                // An unverified user gets a dialog whose positive button restarts the
                // verification-mail loader. This screen stays open in that case.
                if (basicData.isEmailVerified()) {
                    Intent intent = new Intent(EinkaufsrechnerActivity.this, WizardActivity.class);
                    intent.putExtra("wizardType", WizardType.Einkauf.getName());
                    intent.putExtra("einkaufBetrag",  Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax()));
                    startActivity(intent);
                    finish();
                }
                else {
                    MessageAlertDialogFragment.showMessageFragment(EinkaufsrechnerActivity.this.getString(R.string.profile_pending_validation_title),
                            EinkaufsrechnerActivity.this.getString(R.string.profile_pending_validation_text),
                            EinkaufsrechnerActivity.this.getString(R.string.profile_pending_validation_resend),
                            EinkaufsrechnerActivity.this.getString(R.string.ok),
                            "PENDING_VALIDATION_ALERT", getSupportFragmentManager(), true, new MessageAlertDialogFragment.MessageAlertCallback() {
                        @Override
                        public void onPositiveResult() {
                            getSupportLoaderManager().restartLoader(46365345, null, emailVerificationCallback);
                        }
                    });
                }
            }
            else if (data.getResult() != null) {
                basicData = data.getResult();

                // Called as soon as basicData is set, so the inputs are enabled before any update
                // below reads them.
                changeDisableState();

                // Larger maximums get coarser steps. Example: maximum 7300 falls in the 10000
                // bracket, so step 250 and slider max 7300 / 250 = 29. Above 100000000 the step
                // returns to 100.
                if (basicData.getEinkaufSummeMax() <= 5000.0)
                    einkaufsrechnerStepSize = 100;
                else if (basicData.getEinkaufSummeMax() <= 10000.0)
                    einkaufsrechnerStepSize = 250;
                else if (basicData.getEinkaufSummeMax() <= 100000.0)
                    einkaufsrechnerStepSize = 1000;
                else if (basicData.getEinkaufSummeMax() <= 100000000.0)
                    einkaufsrechnerStepSize = 5000;
                else
                    einkaufsrechnerStepSize = 100;

                einkaufsbetragSeekBar.setMax((int) (basicData.getEinkaufSummeMax() / einkaufsrechnerStepSize));
                // The progress passed here is above the slider max, and ProgressBar clamps it to
                // max. The slider therefore starts at the full purchase.
                einkaufsbetragSeekBar.setProgress((int) basicData.getEinkaufSummeMax());

                // With no room for a purchase, both the slider and the apply button are disabled
                // and a warning is shown.
                if (basicData.getEinkaufSummeMax() > 0.0) {
                    einkaufsbetragSeekBar.setEnabled(true);
                    antragOeffnenButton.setEnabled(true);
                }
                else {
                    antragOeffnenButton.setEnabled(false);
                    einkaufsbetragSeekBar.setEnabled(false);

                    MessageAlertDialogFragment.showMessageFragment(EinkaufsrechnerActivity.this.getString(R.string.warning),
                            EinkaufsrechnerActivity.this.getString(R.string.einkaufsrechner_maxeinkauf_0),
                            EinkaufsrechnerActivity.this.getString(R.string.ok), "MAX_EINKAUF_0_TAG", getSupportFragmentManager(), true);
                }

                // 756 is the country code of Switzerland
                if (basicData.getLandCd() != 0 && basicData.getLandCd() != 756) {
                    // Checking the switch also fires its listener, which stores the flag and
                    // refreshes the form state.
                    ausserhalbSchweizSwitch.setChecked(true);
                    changeDisableState();
                    updateSteuerersparnis();
                }

                maxEinkaufsTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getEinkaufSummeMax()));
                altersguthabenBisherTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
                // Cleared here and filled later by the pension loader that updateRentenErsparnis
                // starts below.
                rentenerhoehungTextView.setText("");

                // Same condition as the restore in onCreate. Profile values only fill fields for
                // which no saved value exists.
                if (UserStorage.getInstance().getSaveEinkaufsrechnerData() == true && !UserStorage.getInstance().getEinkaufsrechnerData().isEmpty()) {
                    if (enteredValues.get("steuerbaresEinkommen") == null && basicData.getLohnGemeldet() > 0.0)
                        steuerbaresEinkommenEditText.setHint(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_basis_ahv_lohn), NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet())));
                    // Precedence for the postcode: a saved value stays, then the profile postcode
                    // is entered as text, then the employer postcode is shown only as a hint. The
                    // hint still counts in updateSteuerersparnis, which falls back to the employer
                    // postcode.
                    if (enteredValues.get("plz") == null && basicData.getPlz() != null && !basicData.getPlz().isEmpty())
                        plzEditText.setText(basicData.getPlz());
                    else if (enteredValues.get("plz") == null && basicData.getArbeitgeberPlz() != null && !basicData.getArbeitgeberPlz().isEmpty())
                        plzEditText.setHint(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                    else
                        plzEditText.setHint(R.string.einkaufsrechner_please_type);
                }
                else {
                    // Marital status is stored as the translated label the button shows, since
                    // the partnership check in updateSteuerersparnis compares against the
                    // localized strings.
                    enteredValues.put("zivilstand", ResourceUtil.getStringResourceByName(EinkaufsrechnerActivity.this, basicData.getZivilstand().replace(" ","_").toLowerCase()));
                    // Defaults for a first run: no denomination and zero children. The same labels
                    // are written to the buttons below, so map and buttons agree.
                    enteredValues.put("konfession", EinkaufsrechnerActivity.this.getString(R.string.einkaufsrechner_keine_angabe));
                    enteredValues.put("childs", String.format(Locale.getDefault(), EinkaufsrechnerActivity.this.getString(R.string.einkaufsrechner_childs), 0));

                    // An empty profile status leaves the button asking for a choice.
                    if (basicData.getZivilstand().isEmpty())
                        zivilstandButton.setText(R.string.einkaufsrechner_please_choose);
                    else
                        zivilstandButton.setText(ResourceUtil.getStringResourceByName(EinkaufsrechnerActivity.this, basicData.getZivilstand().replace(" ","_").toLowerCase()));

                    if (basicData.getLohnGemeldet() > 0.0)
                        steuerbaresEinkommenEditText.setHint(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_basis_ahv_lohn), NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet())));
                    if (basicData.getPlz() != null && !basicData.getPlz().isEmpty())
                        plzEditText.setText(basicData.getPlz());
                    else if (basicData.getArbeitgeberPlz() != null)
                        plzEditText.setHint(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                    else
                        plzEditText.setHint(R.string.einkaufsrechner_please_type);

                    childsButton.setText((String) enteredValues.get("childs"));
                    konfessionButton.setText((String) enteredValues.get("konfession"));
                }

                // Repeated because the postcode may have just been filled, and the red postcode
                // colour depends on its length.
                changeDisableState();

                // All three estimates are refreshed for the clamped starting amount.
                updateSteuerersparnis();
                updateRentenErsparnis();
                updateAltersguthabenNeu();
            }
            else {
                // handleException decides whether this error is shown on this screen. When it
                // returns true, the panel and its retry button appear.
                if (ErrorHandler.handleException(EinkaufsrechnerActivity.this, data.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(EinkaufsrechnerActivity.this));
                }
            }

            // Removes the basic-data loader in every branch, so the retry button and the apply
            // button each start a fresh load.
            getSupportLoaderManager().destroyLoader(6765865);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.einkaufsrechner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_close) {
            // The save preference is stored whether or not it is on. When it is off, the stored
            // data is emptied, so the next start uses profile defaults.
            UserStorage.getInstance().storeSaveEinkaufsrechnerData(speichernSwitch.isChecked());

            if (speichernSwitch.isChecked()) {
                // Empty income is not stored and drops an earlier one, so the profile hint applies
                // on the next start.
                if (steuerbaresEinkommenEditText.getText().length() > 0)
                    enteredValues.put("steuerbaresEinkommen", steuerbaresEinkommenEditText.getText().toString());
                else
                    enteredValues.remove("steuerbaresEinkommen");
                // A postcode is only stored once it has at least four characters, the same length
                // the calculation accepts; a shorter one drops the stored postcode.
                if (plzEditText.getText().length() >= 4)
                    enteredValues.put("plz", plzEditText.getText().toString());
                else
                    enteredValues.remove("plz");

                // Switch states are written again at close time so the saved flags match the
                // widgets even if the listeners did not run.
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());

                Gson gson = new Gson();
                UserStorage.getInstance().storeEinkaufsrechnerData(gson.toJson(enteredValues));
            }
            else {
                UserStorage.getInstance().storeEinkaufsrechnerData("");
            }

            // Closes the screen after saving.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inputs are enabled only with basic data loaded and neither switch checked. Disabled inputs
     * are shown in light grey.
     */
    private void changeDisableState() {
        boolean enable = basicData != null && !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked();

        int color;
        if (enable)
            color = ContextCompat.getColor(this, R.color.textColor);
        else
            color = Color.LTGRAY;

        steuerbaresEinkommenEditText.setEnabled(enable);
        steuerbaresEinkommenTitle.setEnabled(enable);
        steuerbaresEinkommenEditText.setTextColor(color);

        plzEditText.setEnabled(enable);
        plzTitle.setEnabled(enable);
        // An enabled postcode shorter than four characters is shown in red, which is the same
        // length check updateSteuerersparnis applies.
        plzEditText.setTextColor(enable && plzEditText.getText().length() < 4 ? Color.RED : color);
        zivilstandButton.setEnabled(enable);
        zivilstandTitle.setEnabled(enable);
        zivilstandButton.setTextColor(color);
        childsButton.setEnabled(enable);
        childTitle.setEnabled(enable);
        childsButton.setTextColor(color);
        konfessionButton.setEnabled(enable);
        konfessionTitle.setEnabled(enable);
        konfessionButton.setTextColor(color);
    }

    /**
     * Checks that all inputs are usable, builds postData and starts the tax-saving request. If any
     * input is missing, the field shows "-" and no request is made.
     */
    private void updateSteuerersparnis() {
        // Typed values win, and profile data counts as a fallback. The postcode needs four or more
        // characters or an employer postcode. The income needs typed text or a reported wage above
        // zero.
        boolean okPlz = plzEditText.getText().length() >= 4 || (basicData != null && basicData.getArbeitgeberPlz() != null && !basicData.getArbeitgeberPlz().isEmpty());
        boolean okSteuerbaresEinkommen = steuerbaresEinkommenEditText.getText().length() > 0 || (basicData != null && basicData.getLohnGemeldet() > 0.0);
        // Marital status comes from the map, or else from the profile value, or is empty when
        // nothing is loaded.
        String zivilstand = enteredValues.get("zivilstand") != null ? (String) enteredValues.get("zivilstand") : (basicData != null ? basicData.getZivilstand() : "");
        boolean okSchweiz = !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked();

        if (!okPlz || !okSteuerbaresEinkommen || !okSchweiz || zivilstand == null || zivilstand.isEmpty() || basicData == null) {
            steuerersparnisTextView.setText("-");
            return;
        }

        // Same capped amount as the slider label. Example: progress 4, step 1000, maximum 7300
        // gives min(5000, 7300) = 5000.
        double value = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
        postData = new EinkaufsrechnerPostData();
        postData.setAmountPurchase(value);
        // Uses the current calendar year of the device.
        postData.setYear(Calendar.getInstance().get(Calendar.YEAR));
        postData.setZip(plzEditText.getText().length() >= 4 ? plzEditText.getText().toString() : basicData.getArbeitgeberPlz());
        // Typed income is parsed with Double.valueOf, so the text must be a number in Java syntax.
        // An empty field uses the reported wage instead.
        postData.setTaxableIncome(steuerbaresEinkommenEditText.getText().length() > 0 ? Double.valueOf(steuerbaresEinkommenEditText.getText().toString()) : basicData.getLohnGemeldet());
        // Married and registered partnership both send 2, and every other status sends 1. The
        // comparison uses localized labels, which is why the map stores labels.
        postData.setPartnership(zivilstand.equals(getString(R.string.verheiratet)) || zivilstand.equals(getString(R.string.lebenspartnerschaft)) ? 2 : 1);
        String childs = (enteredValues.get("childs") != null ? (String) enteredValues.get("childs") : "0");
        // The number of children is the first character of the selected label, parsed as an
        // integer. A missing key falls back to "0".
        postData.setNumChildren(Integer.valueOf(childs.substring(0,1)));
        // The mapping is: reformed 2, catholic 3, Christ Catholic 4, and the value equal to
        // religion_other stays 1. Any other value, including "no information" and a
        // missing key, gives 0.
        int konfession = 1;
        if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_reformiert)))
            konfession = 2;
        else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_katholisch)))
            konfession = 3;
        else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_christkatholisch)))
            konfession = 4;
        else if (enteredValues.get("konfession") == null || !enteredValues.get("konfession").equals(getString(R.string.religion_other)))
            konfession = 0;
        postData.setDenomination(konfession);

        // The spinner replaces the value until steuerersparnisLoaderCallback swaps them back.
        steuerersparnisProgress.setVisibility(View.VISIBLE);
        steuerersparnisTextView.setVisibility(View.INVISIBLE);

        steuerersparnisProgress.animate();
        // The slider is locked while a calculation is running. The result callbacks unlock it
        // again once basicData exists with room for a purchase.
        einkaufsbetragSeekBar.setEnabled(false);

        LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
        callbacks.put(8658697L, steuerersparnisLoaderCallback);
        DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);
    }

    /**
     * Shows the fetched tax saving as currency, or "-" when handleException accepts the error.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> steuerersparnisLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, @Nullable Bundle args) {
            // Reads the postData field as it stands now, which is the body built by the
            // updateSteuerersparnis call that started this request.
            return new EinkaufsrechnerSteuerersparnisLoader(EinkaufsrechnerActivity.this, postData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader, AsyncTaskLoaderResult<Double> data) {
            if (data.getResult() != null)
                steuerersparnisTextView.setText(NumberFormatters.getCurrencyFormatter().format(data.getResult()));
            else if (ErrorHandler.handleException(EinkaufsrechnerActivity.this, data.getException())) {
                steuerersparnisTextView.setText("-");
            }

            // Restored whether or not the request succeeded, so the spinner cannot stay visible.
            steuerersparnisProgress.setVisibility(View.INVISIBLE);
            steuerersparnisTextView.setVisibility(View.VISIBLE);

            // Unlocks the slider only when a purchase is possible.
            einkaufsbetragSeekBar.setEnabled(basicData != null && basicData.getEinkaufSummeMax() > 0.0);

            getSupportLoaderManager().destroyLoader(8658697);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {

        }
    };

    /**
     * Starts the pension-increase request. The amount is read when the loader is created, not
     * here.
     */
    private void updateRentenErsparnis() {
        rentenerhoehungProgress.setVisibility(View.VISIBLE);
        rentenerhoehungTextView.setVisibility(View.INVISIBLE);

        LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
        callbacks.put(34643736L, einkaufsDataCallback);
        DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);
    }

    /**
     * Fetches a value for the selected amount and shows it minus basicData.getRenteAlter() as the
     * pension increase.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> einkaufsDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, @Nullable Bundle args) {
            // Integer form of the capped amount, with the maximum truncated to int. It
            // dereferences basicData, so it is only reached after the first successful load.
            int value = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, (int) basicData.getEinkaufSummeMax());
            return new EinkaufsrechnerDataLoader(EinkaufsrechnerActivity.this, value);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader, AsyncTaskLoaderResult<Double> data) {
            if (data.getResult() != null) {
                // Only the difference to the current value from basicData is displayed, not the
                // fetched figure itself.
                double renterhoehungMonat = data.getResult() - basicData.getRenteAlter();

                rentenerhoehungTextView.setText(NumberFormatters.getCurrencyFormatter().format(renterhoehungMonat));
            }
            else if (ErrorHandler.handleException(EinkaufsrechnerActivity.this, data.getException())) {
                rentenerhoehungTextView.setText("-");
            }

            // Restores the value view after success or failure, the same as the tax callback.
            rentenerhoehungProgress.setVisibility(View.INVISIBLE);
            rentenerhoehungTextView.setVisibility(View.VISIBLE);

            einkaufsbetragSeekBar.setEnabled(basicData != null && basicData.getEinkaufSummeMax() > 0.0);

            getSupportLoaderManager().destroyLoader(34643736);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {

        }
    };

    /**
     * Sends the verification mail again. The Boolean result is not used; the loader is only
     * removed afterwards.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> emailVerificationCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @NonNull
        @Override
        public Loader<Boolean> onCreateLoader(int id, @Nullable Bundle args) {
            return new SendEmailVerificationLoader(EinkaufsrechnerActivity.this);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean data) {
            getSupportLoaderManager().destroyLoader(46365345);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Boolean> loader) {

        }
    };

    /**
     * Computed locally with no request: current retirement capital plus the capped purchase
     * amount. Nothing happens before basic data has loaded.
     */
    private void updateAltersguthabenNeu() {
        if (basicData != null) {
            double value = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
            double newAltersguthaben = basicData.getAltersguthaben() + value;

            altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(newAltersguthaben));
        }
    }

    /**
     * Builds a list of labels inside a padded CardView and a FrameLayout, and shows it in a
     * PopupWindow below the sender button. Tapping an item passes its label to the delegate, then
     * dismisses the popup.
     */
    private void showPopup(Button sender, List<String> values, final ValueSelected delegate) {
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        listView.setAdapter(arrayAdapter);

        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setOutsideTouchable(true);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CardView cardView = new CardView(this);
        cardView.setCardBackgroundColor(Color.LTGRAY);
        cardView.setElevation(9f);

        cardView.addView(listView);
        frameLayout.addView(cardView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter holds the Strings from values, so the cast returns the label shown
                // in the row.
                String selectedValue = (String) listView.getAdapter().getItem(i);

                delegate.onValueSelected(selectedValue);

                popupWindow.dismiss();
            }
        });

        listView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int padding = (int)getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(padding, padding, padding, padding);
        cardView.setLayoutParams(params);
        cardView.setPadding(padding, padding, padding, padding);

        popupWindow.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        // The width comes from a dimension resource. The height wraps the list, and setContentView
        // uses the frame as the window content.
        popupWindow.setWidth((int)getResources().getDimension(R.dimen.einkaufsrechner_popup_width));
        popupWindow.setContentView(frameLayout);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.showAsDropDown(sender);
    }

    /**
     * Offers five marital statuses. The pick is written to the button and to the map, then the tax
     * saving is recomputed.
     */
    private void showZivilstandPopup() {
        List<String> states = new ArrayList<>();

        states.add(getString(R.string.verheiratet));
        states.add(getString(R.string.geschieden));
        states.add(getString(R.string.ledig));
        states.add(getString(R.string.verwitwet));
        states.add(getString(R.string.lebenspartnerschaft));

        showPopup(zivilstandButton, states, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                zivilstandButton.setText(value);
                enteredValues.put("zivilstand", value);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Offers 0 to 5 children, six entries in all. Entry 1 uses its own string while the others
     * format the number into a shared template.
     */
    private void showChildsPopup() {
        List<String> states = new ArrayList<>();

        states.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 0));
        states.add(getString(R.string.einkaufsrechner_child));
        states.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 2));
        states.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 3));
        states.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 4));
        states.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 5));

        showPopup(childsButton, states, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                childsButton.setText(value);
                enteredValues.put("childs", value);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Offers five denominations in the order "no information", reformed, catholic, Christ Catholic
     * and other. updateSteuerersparnis maps these labels to codes.
     */
    private void showKonfessionPopup() {
        List<String> states = new ArrayList<>();

        states.add(getString(R.string.einkaufsrechner_keine_angabe));
        states.add(getString(R.string.religion_reformiert));
        states.add(getString(R.string.religion_katholisch));
        states.add(getString(R.string.religion_christkatholisch));
        states.add(getString(R.string.religion_other));

        showPopup(konfessionButton, states, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                konfessionButton.setText(value);
                enteredValues.put("konfession", value);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Opens the info dialog for the tapped view.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }
}
