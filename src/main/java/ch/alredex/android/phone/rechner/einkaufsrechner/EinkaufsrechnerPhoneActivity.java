/*
 * Implements a phone screen that estimates the effect of a pension buy-in for the signed-in user
 * and can hand the chosen amount to the buy-in wizard. On creation it loads BasicData through
 * DataManager. The result fixes the slider step size and range, fills the summary labels and
 * decides which tax inputs are enabled. Tax parameters are kept in the enteredValues map and in
 * the input widgets. Releasing the slider, or changing any of the inputs, starts a tax-savings
 * request. Releasing the slider also starts a pension-increase request. Each loader callback
 * clears its progress indicator, re-enables the slider and destroys its own loader ID.
 */
package ch.alredex.android.phone.rechner.einkaufsrechner;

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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
 * Every network result arrives on one of the four callback objects below, and each of them writes
 * straight into the widgets and fields of this activity.
 */
public class EinkaufsrechnerPhoneActivity extends AppCompatActivity {

    /**
     * Null until the first successful BasicData load; many methods check it before computing, and
     * the slider and tax inputs stay disabled while it is null.
     */
    private BasicData basicData;
    /**
     * Built by updateSteuerersparnis just before the tax-savings request starts, and read by that
     * loader's onCreateLoader, so it must be assigned before the request is made.
     */
    private EinkaufsrechnerPostData postData;
    /**
     * Holds the user's choices under the keys steuerbaresEinkommen, plz, childs, konfession,
     * zivilstand, wohnhaftAusserhalb and quellensteuerpflichtig. Restoring saved data replaces the
     * whole map with the one Gson parses, and the same map is serialised again when the screen is
     * closed.
     */
    private Map<String, Object> enteredValues = new HashMap<>();
    //if the data is read after clicking on "open application", the user is taken to the correct page
    private boolean reloadForWizardStart = false;
    /**
     * Amount in currency units per slider step; it stays 0 until BasicData has loaded, so any
     * amount computed before then is 0.
     */
    private int einkaufsrechnerStepSize;

    private TextView maxEinkaufsTextView;
    private TextView altersguthabenBisherTextView;
    private TextView altersguthabenNeuTextView;
    private TextView rentenerhoehungTextView;
    private TextView steuerersparnisTextView;
    private TextView einkaufsbetragTextView;
    private TextView steuerbaresEinkommenTitle;
    private EditText steuerbaresEinkommenEditText;
    private TextView plzTitle;
    private EditText plzEditText;
    private TextView zivilstandTitle;
    private Button zivilstandButton;
    private TextView childTitle;
    private Button childsButton;
    private TextView konfessionTitle;
    private Button konfessionButton;
    private SeekBar einkaufsbetragSeekBar;
    private Switch ausserhalbSchweizSwitch;
    private Switch quellensteuerSwitch;
    private ProgressBar steuerersparnisProgress;
    private ProgressBar rentenerhoehungProgress;
    private Button antragOeffnenButton;
    private TabLayout einkaufsrechnerTabLayout;
    private ScrollView tippsLayout;
    private ScrollView steuerberechnungLayout;
    private RelativeLayout rechnerLayout;
    private LinearLayout errorView;
    private TextView errorLabel;
    private Switch speichernSwitch;

    /**
     * One callback instance per loader kind, created once and reused for every request; the IDs
     * passed to performRequest and destroyLoader pick which of them handles a load.
     */
    private final BasicDataLoaderCallbacks basicDataCallback = new BasicDataLoaderCallbacks();
    private final EinkaufsrechnerSteuerersparnisLoaderCallbacks steuerersparnisLoaderCallback = new EinkaufsrechnerSteuerersparnisLoaderCallbacks();
    private final EinkaufsrechnerDataLoaderCallbacks einkaufsDataCallback = new EinkaufsrechnerDataLoaderCallbacks();
    private final SendVerificationEmailLoaderCallbacks emailVerificationCallback = new SendVerificationEmailLoaderCallbacks();

    /**
     * Looks up all widgets and redirects to the wizard if wizard data is already stored. It then
     * wires the listeners, restores any saved inputs and starts the first BasicData request. The
     * restore has to come after the switch listeners are attached, so that restored switch states
     * also update the map and the enabled state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_einkaufsrechner_phone);

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays,
        // because the screen shows personal pension figures.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // toUpperCase() with no locale argument uses the device's default locale.
        setTitle(this.getString(R.string.einkaufsrechner_title).toUpperCase());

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
        rechnerLayout = findViewById(R.id.einkaufsrechner_rechner);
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
        Button tryAgainButton = findViewById(R.id.einkaufsrechner_try_again);

        // finish() only marks the activity as finishing and does not leave onCreate, so the rest
        // of the setup below still runs before the wizard activity is shown.
        if (UserStorage.getInstance().getEinkaufswizardData() != null) {
            EinkaufsrechnerPhoneActivity.this.finish();

            Intent intent = new Intent(EinkaufsrechnerPhoneActivity.this, WizardActivity.class);
            intent.putExtra("wizardType", WizardType.Einkauf.getName());
            EinkaufsrechnerPhoneActivity.this.startActivity(intent);
        }

        // Stays disabled until a BasicData result with a positive maximum buy-in amount enables
        // it; until then the step size is 0 and the amounts would be meaningless.
        einkaufsbetragSeekBar.setEnabled(false);

        // Exactly one of the three content panes is visible at a time: position 0 shows the
        // calculator, position 1 shows the tax-calculation pane, and any other position shows the
        // tips pane.
        einkaufsrechnerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The listener reads the selected position from the layout rather than from the
                // tab argument; both refer to the newly selected tab.
                if (einkaufsrechnerTabLayout.getSelectedTabPosition() == 0) {
                    rechnerLayout.setVisibility(View.VISIBLE);
                    tippsLayout.setVisibility(View.GONE);
                    steuerberechnungLayout.setVisibility(View.GONE);
                } else if(einkaufsrechnerTabLayout.getSelectedTabPosition() == 1) {
                    rechnerLayout.setVisibility(View.GONE);
                    tippsLayout.setVisibility(View.GONE);
                    steuerberechnungLayout.setVisibility(View.VISIBLE);
                } else {
                    rechnerLayout.setVisibility(View.GONE);
                    tippsLayout.setVisibility(View.VISIBLE);
                    steuerberechnungLayout.setVisibility(View.GONE);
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
            public void onClick(View view) {
                showZivilstandPopup();
            }
        });
        childsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChildsPopup();
            }
        });
        konfessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKonfessionPopup();
            }
        });

        // Jumps to the tax-calculation tab. Selecting the tab also runs the tab listener above,
        // which sets the same pane visibility again.
        berechnungButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tippsLayout.setVisibility(View.GONE);
                EinkaufsrechnerPhoneActivity.this.steuerberechnungLayout.setVisibility(View.VISIBLE);
                einkaufsrechnerTabLayout.getTabAt(1).select();
            }
        });

        // The label follows the thumb continuously, but the server requests run only once the
        // thumb is released, in onStopTrackingTouch.
        einkaufsbetragSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (basicData != null) {
                    // Progress p maps to (p + 1) * step, capped at the maximum. For example, with
                    // a step of 250 and a maximum of 8000, p = 0 gives 250, p = 31 gives 8000 and
                    // p = 32 gives 8250, which is capped to 8000. The lowest selectable amount is
                    // therefore one step, never zero.
                    double newBetrag = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
                    einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(newBetrag));
                } else {
                    einkaufsbetragTextView.setText("");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Runs the three recalculations after each drag ends: tax savings, pension increase
            // and the new retirement assets.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSteuerersparnis();
                updateRentenErsparnis();
                updateAltersguthabenNeu();

                AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorSimulation);
            }
        });

        // Writes the flag into enteredValues right away, so the value saved on close and the value
        // read by the calculation match the switch. Turning the switch on disables the tax inputs,
        // and updateSteuerersparnis then shows "-".
        ausserhalbSchweizSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                changeDisableState();
                updateSteuerersparnis();
            }
        });

        // Same handling as the outside-Switzerland switch: while it is checked, the tax inputs are
        // disabled and no tax-savings request is made.
        quellensteuerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());
                changeDisableState();
                updateSteuerersparnis();
            }
        });

        // Shared by the income and postal-code fields; after every edit it recomputes the enabled
        // state and the postal-code colour and tries a new tax-savings request.
        TextWatcher forParamsTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                changeDisableState();
                updateSteuerersparnis();
            }
        };

        steuerbaresEinkommenEditText.addTextChangedListener(forParamsTextWatcher);
        plzEditText.addTextChangedListener(forParamsTextWatcher);

        // Restores the last inputs only when saving is switched on and the stored string is not
        // empty; otherwise the save switch is left off or unchanged and the defaults are filled in
        // once BasicData loads.
        if (UserStorage.getInstance().getSaveEinkaufsrechnerData()) {
            String data = UserStorage.getInstance().getEinkaufsrechnerData();
            if (!data.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, Object>>(){}.getType();

                // Gson parses into String, Boolean or Double values, so the casts below expect
                // text for the string keys and booleans for the two switch keys.
                enteredValues = gson.fromJson(data, type);

                // Setting the text fires forParamsTextWatcher. Because basicData is still null
                // here, the watcher only disables the inputs and shows "-" for the savings.
                steuerbaresEinkommenEditText.setText((String) enteredValues.get("steuerbaresEinkommen"));
                plzEditText.setText((String) enteredValues.get("plz"));
                childsButton.setText((String) enteredValues.get("childs"));
                konfessionButton.setText((String) enteredValues.get("konfession"));
                zivilstandButton.setText((String) enteredValues.get("zivilstand"));
                // The two boolean keys are unboxed here, so a saved map must contain both of them.
                // The save path in onOptionsItemSelected always writes them.
                ausserhalbSchweizSwitch.setChecked((Boolean) enteredValues.get("wohnhaftAusserhalb"));
                quellensteuerSwitch.setChecked((Boolean) enteredValues.get("quellensteuerpflichtig"));
                // Marks the save switch as on, because data was restored from a previous save.
                speichernSwitch.setChecked(true);
            }
        } else {
            speichernSwitch.setChecked(false);
        }

        // Ensures the inputs start out disabled even if no listener fired during the restore,
        // since basicData is still null at this point.
        changeDisableState();

        // Three outcomes. If a WEF capital withdrawal is recorded, a warning is shown and nothing
        // else happens. If the e-mail address is verified, the wizard opens with the current
        // amount. Otherwise BasicData is reloaded with the wizard flag set, so that its callback
        // can check the verification status again.
        antragOeffnenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dereferences basicData, so the button relies on a BasicData result having
                // arrived before it is clicked.
                if (basicData.getKapitalbezugWef() > 0) {
                    MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning),
                            getString(R.string.einkaufsrechner_rechner_wef_kapitalbezug),
                            getString(R.string.ok), "WEF_KAPITALBEZUG_0_TAG",
                            getSupportFragmentManager(), true);
                } else if (basicData.isEmailVerified()) {
                    Intent intent = new Intent(EinkaufsrechnerPhoneActivity.this, WizardActivity.class);
                    intent.putExtra("wizardType", WizardType.Einkauf.getName());
                    // Uses the same amount formula as the slider label, so the wizard receives the
                    // amount that is displayed.
                    intent.putExtra("einkaufBetrag", Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax()));

                    EinkaufsrechnerPhoneActivity.this.startActivity(intent);
                    EinkaufsrechnerPhoneActivity.this.finish();
                } else {
                    // Tells BasicDataLoaderCallbacks that this reload comes from the
                    // open-application button. That makes its result go to the
                    // wizard-or-verification branch instead of refreshing the calculator.
                    reloadForWizardStart = true;

                    LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
                    loaders.put(6765865L, basicDataCallback);
                    DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), EinkaufsrechnerPhoneActivity.this);
                }
            }
        });

        // Repeats the initial BasicData request after a failure; reloadForWizardStart stays as it
        // is, so a retry after a failed button-triggered reload still goes to the wizard branch.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
                loaders.put(6765865L, basicDataCallback);
                DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), EinkaufsrechnerPhoneActivity.this);
            }
        });

        // First BasicData request; the rest of the screen is filled in by
        // BasicDataLoaderCallbacks.onLoadFinished under the same loader ID.
        LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
        loaders.put(6765865L, basicDataCallback);
        DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), this);
    }

    /**
     * Logs a display event on every resume, including returns from other screens, and not only
     * when the screen is first created.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.einkaufsrechner_menu, menu);
        return true;
    }

    /**
     * Closing the screen through the menu is the only place where inputs are persisted. The
     * save-switch state is always stored, while the input values are stored only when the switch
     * is on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_close) {
            // Stored first, so that the next onCreate knows whether to read the data string
            // written below.
            UserStorage.getInstance().storeSaveEinkaufsrechnerData(speichernSwitch.isChecked());

            if (speichernSwitch.isChecked()) {
                // An empty income field is not saved, so a value in the map from earlier stays
                // there and is saved again.
                if (steuerbaresEinkommenEditText.getText().length() > 0) {
                    enteredValues.put("steuerbaresEinkommen", steuerbaresEinkommenEditText.getText().toString());
                }
                // Only postal codes with at least four characters are saved; shorter entries leave
                // any previous value in the map.
                if (plzEditText.getText().length() >= 4) {
                    enteredValues.put("plz", plzEditText.getText().toString());
                }
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());

                Gson gson = new Gson();
                String json = gson.toJson(enteredValues);
                UserStorage.getInstance().storeEinkaufsrechnerData(json);
            } else {
                // Stores an empty string, which the restore code in onCreate and onLoadFinished
                // treats as no saved data.
                UserStorage.getInstance().storeEinkaufsrechnerData("");
            }

            // The activity is closed through the back-press path instead of finish(), after the
            // data has been stored.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //===================================================
    // Helper Methods
    //===================================================

    private void changeDisableState() {
        // The tax inputs are editable only once BasicData is loaded and neither the
        // outside-Switzerland switch nor the withholding-tax switch is on. Disabled inputs are
        // drawn in light grey.
        boolean enabled = basicData != null && !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked();
        int textColor;
        if (enabled) {
            textColor = ContextCompat.getColor(this, R.color.textColor);
        } else {
            textColor = Color.LTGRAY;
        }

        steuerbaresEinkommenEditText.setEnabled(enabled);
        steuerbaresEinkommenTitle.setEnabled(enabled);
        steuerbaresEinkommenEditText.setTextColor(textColor);

        plzEditText.setEnabled(enabled);
        plzTitle.setEnabled(enabled);
        // While the field is editable, a postal code shorter than four characters is drawn in red,
        // marking it as too short to be used for the calculation.
        plzEditText.setTextColor(enabled && plzEditText.getText().length() < 4 ? Color.RED : textColor);

        zivilstandButton.setEnabled(enabled);
        zivilstandTitle.setEnabled(enabled);
        zivilstandButton.setTextColor(textColor);

        childsButton.setEnabled(enabled);
        childTitle.setEnabled(enabled);
        childsButton.setTextColor(textColor);

        konfessionButton.setEnabled(enabled);
        konfessionTitle.setEnabled(enabled);
        konfessionButton.setTextColor(textColor);
    }

    /**
     * Starts a tax-savings request, but only when enough parameters are available. The postal code
     * and income come from the fields or fall back to the employer postal code and the reported
     * salary from BasicData. A marital status is also required, and both switches must be off. If
     * any of this is missing, "-" is shown instead. The request runs under its own loader ID, and
     * its callback writes the result.
     */
    private void updateSteuerersparnis() {
        boolean calculate = true;

        // Pruefen der PLZ
        if (plzEditText.getText().length() < 4) {
            // A postal code shorter than four characters is acceptable only if BasicData supplies
            // a non-empty employer postal code to use instead.
            if (basicData == null || basicData.getArbeitgeberPlz() == null || basicData.getArbeitgeberPlz().isEmpty()) {
                calculate = false;
            }
        }

        // Pruefen des Einkommens
        if (steuerbaresEinkommenEditText.getText().length() <= 0) {
            // An empty income field is acceptable only if BasicData reports a salary greater than
            // 0 to use instead.
            if (basicData == null || basicData.getLohnGemeldet() <= 0) {
                calculate = false;
            }
        }

        // Pruefen und Holen des Zivilstands
        String zivilstand = "";
        // A status chosen in the popup (or restored) takes precedence over the one from BasicData;
        // the result may still be null or empty, and then no request is made.
        if (enteredValues.get("zivilstand") != null) {
            zivilstand = (String) enteredValues.get("zivilstand");
        } else if (basicData != null) {
            zivilstand = basicData.getZivilstand();
        }

        // Either switch being on blocks the request, even when all the other parameters are
        // present.
        calculate = calculate && !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked();

        // Ersparnis aktualisieren
        if (calculate && zivilstand != null && !zivilstand.isEmpty() && basicData != null) {

            // Same amount formula as the slider label, so the savings are calculated for the
            // amount that is displayed.
            double einkaufsBetrag = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
            postData = new EinkaufsrechnerPostData();
            postData.setAmountPurchase(einkaufsBetrag);
            postData.setYear(Calendar.getInstance().get(Calendar.YEAR));
            // Four characters are the threshold for using the entered code; a shorter entry falls
            // back to the employer postal code, which the check above required.
            postData.setZip(plzEditText.getText().length() >= 4 ? plzEditText.getText().toString() : basicData.getArbeitgeberPlz());
            // Double.valueOf throws NumberFormatException for text that is not a number, so this
            // step depends on the income field accepting only numeric input.
            postData.setTaxableIncome(steuerbaresEinkommenEditText.getText().length() > 0 ? Double.valueOf(steuerbaresEinkommenEditText.getText().toString()) : basicData.getLohnGemeldet());

            // Married and registered partnership count as 2; every other status, including
            // divorced and widowed, counts as 1.
            if (zivilstand.equals(getString(R.string.verheiratet)) || zivilstand.equals(getString(R.string.lebenspartnerschaft))) {
                postData.setPartnership(2);
            } else {
                postData.setPartnership(1);
            }

            String childs = "0";
            if (enteredValues.get("childs") != null) {
                childs = (String) enteredValues.get("childs");
            }
            // Only the first character of the label is parsed, so every children option must start
            // with its single-digit count; the default "0" parses to 0.
            postData.setNumChildren(Integer.valueOf(childs.substring(0,1)));

            // Mapping: reformiert gives 2, katholisch gives 3 and christkatholisch gives
            // 4. A null value, or any value other than the string religion_other, gives
            // 0. Only that exact string keeps the initial value of 1.
            int denomination = 1;
            if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_reformiert))) {
                denomination = 2;
            } else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_katholisch))) {
                denomination = 3;
            } else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_christkatholisch))) {
                denomination = 4;
            } else if (enteredValues.get("konfession") == null || !enteredValues.get("konfession").equals(getString(R.string.religion_other))) {
                denomination = 0;
            }
            postData.setDenomination(denomination);

            // The progress indicator takes the place of the value until the loader callback swaps
            // them back.
            steuerersparnisProgress.setVisibility(View.VISIBLE);
            steuerersparnisTextView.setVisibility(View.INVISIBLE);
            steuerersparnisProgress.animate();

            // The slider stays locked while the request runs; both result callbacks re-enable it
            // when basicData is set and allows a buy-in.
            einkaufsbetragSeekBar.setEnabled(false);

            // postData was assigned above, before this request, because the loader reads it when
            // it is created.
            LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
            loaders.put(8658697L, steuerersparnisLoaderCallback);
            DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), this);
        } else {
            // "-" marks that no savings figure can be calculated with the current inputs.
            steuerersparnisTextView.setText("-");
        }
    }

    /**
     * Shows the progress indicator and requests the pension after the buy-in. The loader takes its
     * amount from the slider when it is created, and its callback subtracts the current retirement
     * pension to show the increase.
     */
    private void updateRentenErsparnis() {
        rentenerhoehungProgress.setVisibility(View.VISIBLE);
        rentenerhoehungTextView.setVisibility(View.INVISIBLE);

        LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
        loaders.put(34643736L, einkaufsDataCallback);
        DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), EinkaufsrechnerPhoneActivity.this);
    }

    /**
     * Adds the selected buy-in amount to the current retirement assets. For example, with a step
     * of 1000 and progress 4, the amount is 5000, so 5000 plus the current assets is shown.
     * Nothing is updated before BasicData has loaded.
     */
    private void updateAltersguthabenNeu() {
        if (basicData != null) {
            // Same capped amount formula as the slider label.
            double einkaufsBetrag = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax());
            double neuesAltersguthaben = einkaufsBetrag + basicData.getAltersguthaben();
            altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(neuesAltersguthaben));
        }
    }

    /**
     * The localized labels are offered as they are and stored as they are. updateSteuerersparnis
     * compares the stored text with the married and partnership strings, so these labels are the
     * values of the field.
     */
    private void showZivilstandPopup() {
        List<String> liste = new ArrayList<>();
        liste.add(getString(R.string.verheiratet));
        liste.add(getString(R.string.geschieden));
        liste.add(getString(R.string.ledig));
        liste.add(getString(R.string.verwitwet));
        liste.add(getString(R.string.lebenspartnerschaft));
        showPopup(zivilstandButton, liste, new EinkaufsrechnerPhoneActivity.ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                zivilstandButton.setText(value);
                enteredValues.put("zivilstand", value);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Offers zero to five children. Entry 1 uses the singular string; the others format the plural
     * string with the number.
     */
    private void showChildsPopup() {
        List<String> liste = new ArrayList<>();
        liste.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 0));
        liste.add(getString(R.string.einkaufsrechner_child));
        liste.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 2));
        liste.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 3));
        liste.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 4));
        liste.add(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 5));
        showPopup(childsButton, liste, new EinkaufsrechnerPhoneActivity.ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                childsButton.setText(value);
                enteredValues.put("childs", value);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * The chosen label is stored as it is; updateSteuerersparnis turns it into a denomination code
     * by comparing it with string resources.
     */
    private void showKonfessionPopup() {
        List<String> liste = new ArrayList<>();
        liste.add(getString(R.string.einkaufsrechner_keine_angabe));
        liste.add(getString(R.string.religion_reformiert));
        liste.add(getString(R.string.religion_katholisch));
        liste.add(getString(R.string.religion_christkatholisch));
        liste.add(getString(R.string.religion_other));
        showPopup(konfessionButton, liste, new EinkaufsrechnerPhoneActivity.ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                konfessionButton.setText(value);
                enteredValues.put("konfession", value);
                updateSteuerersparnis();
            }
        });
    }

    //===================================================
    // Classes for Loader
    //===================================================

    private class BasicDataLoaderCallbacks implements LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> {

        /**
         * The current value of reloadForWizardStart is passed to the loader when the loader is
         * built. The loader is destroyed after every result, so each request reads the flag anew.
         */
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, @Nullable Bundle args) {
            return new BasicDataLoader(EinkaufsrechnerPhoneActivity.this, reloadForWizardStart);
        }

        /**
         * Three branches. A result after the open-application click either opens the wizard or
         * offers to resend the verification e-mail. A normal result sets up the calculator. A
         * failed load shows the error view when ErrorHandler reports the error as handled. In
         * every case the loader ID is destroyed at the end.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader,
                                   AsyncTaskLoaderResult<BasicData> data) {
            // Clears the flag before acting, so later reloads such as the retry button refresh the
            // calculator again.
            if (data.getResult() != null && reloadForWizardStart) {
                // Wenn der User auf "Antrag oeffnen" geklickt hat, wird das Wizard geoeffnet
                basicData = data.getResult();
                reloadForWizardStart = false;

                if (basicData.isEmailVerified()) {
                    Intent intent = new Intent(EinkaufsrechnerPhoneActivity.this, WizardActivity.class);
                    intent.putExtra("wizardType", WizardType.Einkauf.getName());
                    intent.putExtra("einkaufBetrag", Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, basicData.getEinkaufSummeMax()));

                    EinkaufsrechnerPhoneActivity.this.startActivity(intent);
                    EinkaufsrechnerPhoneActivity.this.finish();
                } else {
                    MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_validation_title),
                            getString(R.string.profile_pending_validation_text),
                            getString(R.string.profile_pending_validation_resend),
                            getString(R.string.ok), "PENDING_VALIDATION_ALERT",
                            EinkaufsrechnerPhoneActivity.this.getSupportFragmentManager(), true, new MessageAlertDialogFragment.MessageAlertCallback() {
                                @Override
                                public void onPositiveResult() {
                                    // restartLoader discards any earlier loader with this ID and
                                    // starts a new one, so each tap sends a new verification
                                    // e-mail.
                                    EinkaufsrechnerPhoneActivity.this.getSupportLoaderManager().restartLoader(49365345, null, emailVerificationCallback);
                                }
                            });
                }
            } else if (data.getResult() != null) {
                // Must be set before changeDisableState and the step-size logic below, because
                // both read it.
                basicData = data.getResult();

                changeDisableState();

                // Ermitteln der Step-size
                if (basicData.getEinkaufSummeMax() <= 5000) {
                    // Larger maximum amounts get coarser steps. Up to 5000 the step is 100, up to
                    // 10000 it is 250, up to 100000 it is 1000 and up to 100000000 it is 5000;
                    // anything higher falls back to 100. For example, a maximum of 40000 gives
                    // steps of 1000 and a slider range of 0 to 40.
                    einkaufsrechnerStepSize = 100;
                } else if (basicData.getEinkaufSummeMax() <= 10000) {
                    einkaufsrechnerStepSize = 250;
                } else if (basicData.getEinkaufSummeMax() <= 100000) {
                    einkaufsrechnerStepSize = 1000;
                } else if (basicData.getEinkaufSummeMax() <= 100000000) {
                    einkaufsrechnerStepSize = 5000;
                } else {
                    einkaufsrechnerStepSize = 100;
                }

                // The division truncates. For example, a maximum of 40500 with a step of 1000
                // gives 40 positions, and the formula caps the last position at the exact maximum.
                einkaufsbetragSeekBar.setMax((int) (basicData.getEinkaufSummeMax() / einkaufsrechnerStepSize));
                // The raw maximum amount is passed as the progress. The slider clamps it to its
                // max, so the thumb starts at the right end, and any change of progress refreshes
                // the amount label through onProgressChanged.
                einkaufsbetragSeekBar.setProgress((int) basicData.getEinkaufSummeMax());

                // Pruefen, ob ein Einkauf ueberhaupt moeglich ist
                if (basicData.getEinkaufSummeMax() > 0) {
                    // A buy-in is possible only when the maximum is greater than 0. Otherwise the
                    // slider and the button stay disabled and a warning dialog is shown.
                    einkaufsbetragSeekBar.setEnabled(true);
                    antragOeffnenButton.setEnabled(true);
                } else {
                    antragOeffnenButton.setEnabled(false);
                    einkaufsbetragSeekBar.setEnabled(false);

                    MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning),
                            getString(R.string.einkaufsrechner_maxeinkauf_0),
                            getString(R.string.ok), "MAX_EINKAUF_0_TAG",
                            getSupportFragmentManager(), true);
                }

                // Bei Wohnsitz ausserhalb der Schweiz den entsprechenden Schalter setzen
                if (basicData.getLandCd() != 0 && basicData.getLandCd() != 756) {
                    // Values of getLandCd other than 0 and 756 turn the switch on, which disables
                    // the tax inputs. The switch is never turned off here.
                    ausserhalbSchweizSwitch.setChecked(true);
                    changeDisableState();
                    updateSteuerersparnis();
                }

                // UI updaten
                maxEinkaufsTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getEinkaufSummeMax()));
                // The existing retirement assets shown here are the base that
                // updateAltersguthabenNeu adds the buy-in amount to.
                altersguthabenBisherTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
                rentenerhoehungTextView.setText("");

                // Werte die der User vorher eingegeben hat oder die schon stehen
                if (UserStorage.getInstance().getSaveEinkaufsrechnerData() && !UserStorage.getInstance().getEinkaufsrechnerData().isEmpty()) {
                    // Saved inputs exist. Only fields left empty get hints or prefills from
                    // BasicData, and the restored button labels are kept.
                    if (enteredValues.get("steuerbaresEinkommen") == null && basicData.getLohnGemeldet() > 0) {
                        steuerbaresEinkommenEditText.setHint(String.format(Locale.getDefault(),
                                getString(R.string.einkaufsrechner_basis_ahv_lohn), NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet())));
                    }

                    if (enteredValues.get("plz") == null && basicData.getPlz() != null && !basicData.getPlz().isEmpty()) {
                        plzEditText.setText(basicData.getPlz());
                    } else if (enteredValues.get("plz") == null && basicData.getArbeitgeberPlz() != null && !basicData.getArbeitgeberPlz().isEmpty()) {
                        plzEditText.setHint(String.format(Locale.getDefault(),
                                getString(R.string.einkaufsrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                    } else {
                        plzEditText.setHint(R.string.einkaufsrechner_please_type);
                    }
                } else {// Standardwerte
                    // No saved inputs, so the defaults go into enteredValues: the BasicData
                    // marital status, the no-answer denomination and zero children.
                    // updateSteuerersparnis reads these defaults.
                    enteredValues.put("zivilstand", basicData.getZivilstand());
                    enteredValues.put("konfession", getString(R.string.einkaufsrechner_keine_angabe));
                    enteredValues.put("childs", String.format(Locale.getDefault(),
                            getString(R.string.einkaufsrechner_childs), 0));

                    // getZivilstand() is called on its result here without a null check, so this
                    // branch expects BasicData to return a non-null marital status.
                    if (basicData.getZivilstand().isEmpty()) {
                        zivilstandButton.setText(R.string.einkaufsrechner_please_choose);
                    } else {
                        zivilstandButton.setText(basicData.getZivilstand());
                    }
                    if (basicData.getLohnGemeldet() > 0) {
                        steuerbaresEinkommenEditText.setHint(String.format(Locale.getDefault(),
                                getString(R.string.einkaufsrechner_basis_ahv_lohn), NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet())));
                    }
                    if (basicData.getPlz() != null && !basicData.getPlz().isEmpty()) {
                        plzEditText.setText(basicData.getPlz());
                    } else if (basicData.getArbeitgeberPlz() != null) {
                        plzEditText.setHint(String.format(Locale.getDefault(),
                                getString(R.string.einkaufsrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                    } else {
                        plzEditText.setHint(R.string.einkaufsrechner_please_type);
                    }

                    childsButton.setText((String) enteredValues.get("childs"));
                    konfessionButton.setText((String) enteredValues.get("konfession"));
                }

                // Runs after all the prefills, so that the enabled state and the three figures
                // reflect the final inputs and the step size computed above.
                changeDisableState();
                updateSteuerersparnis();
                updateRentenErsparnis();
                updateAltersguthabenNeu();
            } else {
                // The error view and its text are shown only when ErrorHandler returns true for
                // the exception.
                if(ErrorHandler.handleException(EinkaufsrechnerPhoneActivity.this, data.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(EinkaufsrechnerPhoneActivity.this));
                }
            }

            // Destroying the loader lets the next request under this ID build a new loader, with
            // the current value of reloadForWizardStart.
            EinkaufsrechnerPhoneActivity.this.getSupportLoaderManager().
                    destroyLoader(6765865);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader) {
        }
    }

    /**
     * Receives the tax savings for the current postData. A null result leaves "-" when
     * ErrorHandler handles the exception; otherwise the previous text stays.
     */
    private class EinkaufsrechnerSteuerersparnisLoaderCallbacks implements LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> {

        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, @Nullable Bundle args) {
            // postData is read when the loader is created, so the values assigned in
            // updateSteuerersparnis just before the request are the ones used.
            return new EinkaufsrechnerSteuerersparnisLoader(EinkaufsrechnerPhoneActivity.this, postData);
        }

        /**
         * Whatever the outcome, the progress indicator is hidden and the value label shown again.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader,
                                   AsyncTaskLoaderResult<Double> data) {
            if (data.getResult() != null) {
                steuerersparnisTextView.setText(NumberFormatters.getCurrencyFormatter().format(data.getResult()));
            } else {
                if(ErrorHandler.handleException(EinkaufsrechnerPhoneActivity.this, data.getException())) {
                    steuerersparnisTextView.setText("-");
                }
            }

            steuerersparnisProgress.setVisibility(View.INVISIBLE);
            steuerersparnisTextView.setVisibility(View.VISIBLE);

            // Re-enables the slider that updateSteuerersparnis disabled. The slider stays disabled
            // if basicData is still null or allows no buy-in.
            einkaufsbetragSeekBar.setEnabled(basicData != null && basicData.getEinkaufSummeMax() > 0);

            EinkaufsrechnerPhoneActivity.this.getSupportLoaderManager().destroyLoader(8658697);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {
        }
    }

    /**
     * Receives the pension after the buy-in and shows the difference from the current retirement
     * pension as the increase.
     */
    private class EinkaufsrechnerDataLoaderCallbacks implements LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> {

        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, @Nullable Bundle args) {
            // Integer version of the amount formula; the maximum is truncated to a whole amount
            // before the comparison. It reads basicData directly, so this request is only made
            // after BasicData has loaded.
            int einkaufsBetrag = Math.min((einkaufsbetragSeekBar.getProgress() + 1) * einkaufsrechnerStepSize, (int) basicData.getEinkaufSummeMax());
            return new EinkaufsrechnerDataLoader(EinkaufsrechnerPhoneActivity.this, einkaufsBetrag);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader,
                                   AsyncTaskLoaderResult<Double> data) {
            if (data.getResult() != null) {
                // For example, a returned pension of 30500 and a current retirement pension of
                // 30000 are shown as an increase of 500.
                double ersparnis = data.getResult() - basicData.getRenteAlter();
                rentenerhoehungTextView.setText(NumberFormatters.getCurrencyFormatter().format(ersparnis));
            } else {
                if(ErrorHandler.handleException(EinkaufsrechnerPhoneActivity.this, data.getException())) {
                    rentenerhoehungTextView.setText("-");
                }
            }

            rentenerhoehungProgress.setVisibility(View.INVISIBLE);
            rentenerhoehungTextView.setVisibility(View.VISIBLE);

            // Same re-enabling as in the tax-savings callback. The two requests can finish in
            // either order, and the first one to finish re-enables the slider.
            einkaufsbetragSeekBar.setEnabled(basicData != null && basicData.getEinkaufSummeMax() > 0);

            EinkaufsrechnerPhoneActivity.this.getSupportLoaderManager().destroyLoader(34643736);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {
        }
    }

    /**
     * Sends the verification e-mail. The Boolean result is ignored, and the loader is only
     * destroyed when it finishes.
     */
    private class SendVerificationEmailLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        @NonNull
        @Override
        public Loader<Boolean> onCreateLoader(int id, @Nullable Bundle args) {
            return new SendEmailVerificationLoader(EinkaufsrechnerPhoneActivity.this);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Boolean> loader,
                                   Boolean data) {
            // Destroying the loader lets the next restartLoader call with this ID send the e-mail
            // again.
            EinkaufsrechnerPhoneActivity.this.getSupportLoaderManager().destroyLoader(49365345);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Boolean> loader) {
        }
    }

    //===================================================
    // Shows a Info Dialog when clicking an info Icon
    //===================================================

    public void onInfoButtonClicked(View view) {
        // Takes a View argument, the signature of a click handler, and passes the clicked view on
        // to the info dialog.
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }

    /**
     * Shows the options as a drop-down list under the given button. The list sits in a padded
     * CardView inside a FrameLayout. Tapping an entry passes the entry's text to the delegate and
     * dismisses the popup, and touching outside the popup also dismisses it. The button argument
     * only anchors the popup; the delegates update the buttons themselves.
     */
    private void showPopup(final Button button, List<String> options, final EinkaufsrechnerPhoneActivity.ValueSelected delegate) {
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);

        // Options are passed in display order, and the clicked position is mapped back to its text
        // through the adapter.
        String[] stringArray = options.toArray(new String[options.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stringArray);
        listView.setAdapter(adapter);

        // Outside touches dismiss the popup, so the user can close it without making a choice.
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setOutsideTouchable(true);

        // Create a FrameLayout as the container for the ListView inside the PopupWindow
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CardView cardView = new CardView(this);
        cardView.setCardBackgroundColor(Color.LTGRAY);
        cardView.setElevation(9.0f);
        cardView.addView(listView);

        container.addView(cardView);

        // The delegate runs before the popup is dismissed; each delegate sets the button text,
        // stores the value and starts a tax-savings request.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedValue = (String) listView.getAdapter().getItem(position);
                delegate.onValueSelected(selectedValue);
                popupWindow.dismiss();
            }
        });

        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // One dimension value serves as both the margin and the padding of the card, so the grey
        // card shows an even border around the white list.
        int padding = (int) getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(padding, padding, padding, padding);
        cardView.setLayoutParams(lp);
        cardView.setPadding(padding, padding, padding, padding);

        // The height follows the list content and the width comes from a fixed dimension resource.
        popupWindow.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth((int) getResources().getDimension(R.dimen.einkaufsrechner_popup_width));
        popupWindow.setContentView(container);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Anchors the popup directly below the button that opened it.
        popupWindow.showAsDropDown(button);
    }

    /**
     * Callback that passes the text of the chosen popup entry to the caller of showPopup.
     */
    private interface ValueSelected {
        void onValueSelected(String value);
    }
}
