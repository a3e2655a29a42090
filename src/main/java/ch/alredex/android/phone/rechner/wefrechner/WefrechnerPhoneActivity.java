/*
 * Runs a phone calculator where the user picks an amount of retirement capital to draw or pledge,
 * and it shows the resulting capital, pension and tax. onCreate wires the views and requests basic
 * data. The basic-data handler sets the step size and seek-bar ranges, fills the inputs, then
 * starts a tax request and a pension request, each through its own loader callback. Seek bars,
 * switches, the zip field and the popups write into the shared enteredValues map and trigger the
 * tax request again. On close, the input can be saved as JSON in UserStorage. The wizard opens
 * only once basic data reports a verified email.
 */
package ch.alredex.android.phone.rechner.wefrechner;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import ch.alredex.android.data.WefPostData;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.SendEmailVerificationLoader;
import ch.alredex.android.loader.WefrechnerDataLoader;
import ch.alredex.android.loader.WefrechnerSteuerbelastungLoader;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.WizardType;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WefrechnerPhoneActivity extends AppCompatActivity {
    /**
     * Only the bezug bar drives the tax and pension requests; the verpfaendung bar only changes
     * the shown amount. A bar position p stands for (p + 1) * wefrechnerStepSize, capped at the
     * rounded KapitalWef.
     */
    private SeekBar bezugSeekBar;
    private SeekBar verpfaendungSeekBar;
    private TextView einkaufsbetragTextView;
    private TextView maxEinkaufsTextView;
    private TextView altersguthabenBisherTextView;
    private TextView altersguthabenNeuTextView;
    private ProgressBar altersguthabenProgress;
    private TextView renteNeuTextView;
    private ProgressBar renteProgress;
    private TextView steuerbelastungTextView;
    private ProgressBar steuerbelastungProgress;
    private TabLayout wefrechnerTabLayout;
    private ScrollView rechnerScrollView;
    private ScrollView tippsSrollView;
    private ScrollView steuerberechnungScrollView;
    private TabLayout bezugTabLayout;

    private TextView plzTitle;
    private EditText plzEditText;

    private TextView zivilstandTitle;
    private Button zivilstandButton;
    private TextView childTitle;
    private Button childsButton;
    private TextView konfessionTitle;
    private Button konfessionButton;

    private Switch ausserhalbSchweizSwitch;
    private Switch quellensteuerSwitch;
    private Switch speichernSwitch;
    private ImageButton renteInfoButton;

    private Button antragOeffnenButton;

    /**
     * Stays null until the first successful basic-data load. changeDisableState treats null as
     * locked inputs, and updateSteuerbelastung treats it as no tax to compute.
     */
    private BasicData basicData;
    /**
     * Set by the open-request button when the email is not yet verified. It is handed to
     * BasicDataLoader, and it sends the next load result into the wizard-start branch instead of
     * refreshing the screen, after which it is reset.
     */
    private boolean reloadForWizardStart;

    /**
     * Filled by updateSteuerbelastung just before the tax request. The tax loader's onCreateLoader
     * reads this field, so it must be set before performRequest is called.
     */
    private WefPostData postData;

    /**
     * The last pension and tax results are kept so that switching back to the bezug tab can show
     * them without a new request; null is shown as "-".
     */
    private Double renteNeu;
    private Double steuerbelastung;

    /**
     * Holds the user's choices under the keys plz, childs, konfession, zivilstand,
     * wohnhaftAusserhalb and quellensteuerpflichtig. Restoring saved input replaces the whole map
     * with the one Gson builds, and closing writes the map back as JSON.
     */
    private Map<String, Object> enteredValues = new HashMap<>();
    /**
     * Stays zero until basic data arrives, so any amount computed earlier is 0. The basic-data
     * handler then chooses it from the size of the maximum amount.
     */
    private int wefrechnerStepSize;

    /**
     * Made visible only when the basic-data load fails and ErrorHandler accepts the exception; its
     * label then carries ErrorHandler's text.
     */
    private LinearLayout errorView;
    private TextView errorLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wefrechner_phone);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setTitle(getString(R.string.wefrechner_title).toUpperCase());
        bezugTabLayout = findViewById(R.id.wefrechner_bezug_tab_layout);
        maxEinkaufsTextView = findViewById(R.id.wefrechner_maxeinkauf);
        altersguthabenBisherTextView = findViewById(R.id.wefrechner_alterguthaben_bisher);
        altersguthabenNeuTextView = findViewById(R.id.wefrechner_alterguthaben_neu);
        altersguthabenProgress = findViewById(R.id.wefrechner_altersguthaben_progress);
        renteNeuTextView = findViewById(R.id.wefrechner_rente_neu);
        renteProgress = findViewById(R.id.wefrechner_rentenerhoehung_progress);
        Button steuerBerechnungButton = findViewById(R.id.wefrechner_berechnung);
        steuerbelastungTextView = findViewById(R.id.wefrechner_steuerbelastung);
        steuerbelastungProgress = findViewById(R.id.wefrechner_steuerbelastung_progress);
        einkaufsbetragTextView = findViewById(R.id.wefrechner_einkaufsbetrag);
        bezugSeekBar = findViewById(R.id.wefrechner_bezug_seekbar);
        verpfaendungSeekBar = findViewById(R.id.wefrechner_verpfaendung_seekbar);
        antragOeffnenButton = findViewById(R.id.wefrechner_antrag);
        wefrechnerTabLayout = findViewById(R.id.wefrechner_tab_layout);
        rechnerScrollView = findViewById(R.id.wefrechner_rechner_layout);
        tippsSrollView = findViewById(R.id.wefrechner_tipps_layout);
        steuerberechnungScrollView = findViewById(R.id.wefrechner_berechnung_layout);

        plzTitle = findViewById(R.id.wefrechner_plz_title);
        plzEditText = findViewById(R.id.wefrechner_plz);

        zivilstandTitle = findViewById(R.id.wefrechner_zivilstand_title);
        zivilstandButton = findViewById(R.id.wefrechner_zivilstand);
        childTitle = findViewById(R.id.wefrechner_childs_title);
        childsButton = findViewById(R.id.wefrechner_childs);
        konfessionTitle = findViewById(R.id.wefrechner_konfession_title);
        konfessionButton = findViewById(R.id.wefrechner_konfession);

        ausserhalbSchweizSwitch = findViewById(R.id.wefrechner_ausserhalb_schweiz);
        quellensteuerSwitch = findViewById(R.id.wefrechner_quellensteuer);
        speichernSwitch = findViewById(R.id.wefrechner_speichern);
        renteInfoButton = findViewById(R.id.wefrechner_rente_info_button);

        errorView = findViewById(R.id.wefrechner_error_view);
        errorLabel = findViewById(R.id.wefrechner_error_label);
        Button tryAgainButton = findViewById(R.id.wefrechner_try_again);

        // If wizard data is already saved, this screen closes and the wizard opens directly with
        // the same wizard type the open-request button uses.
        if (UserStorage.getInstance().getWefwizardData() != null) {
            finish();
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra("wizardType", WizardType.Wef.getName());
            startActivity(intent);
        }

        // Both bars stay locked until basic data is loaded. The handler enables them only when the
        // maximum amount is at least 20000.
        bezugSeekBar.setEnabled(false);
        verpfaendungSeekBar.setEnabled(false);

        // Tab position 0 is the withdrawal view and any other position is the pledge view. Each
        // switch recomputes the labels from the matching bar, because both views share one amount
        // label and the capital, pension and tax labels.
        bezugTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (bezugTabLayout.getSelectedTabPosition() == 0) {
                    bezugSeekBar.setVisibility(View.VISIBLE);
                    verpfaendungSeekBar.setVisibility(View.GONE);
                    renteInfoButton.setVisibility(View.VISIBLE);
                    // The amount is (progress + 1) * step, capped at the rounded maximum. The
                    // bezug tab lowers the retirement capital by that amount, floored at zero.
                    // Without basic data there is no amount yet.
                    if (basicData != null) {
                        double maxEinkauf = Math.round(basicData.getKapitalWef());
                        double altersguthaben;
                        if ((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize > maxEinkauf) {
                            einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(maxEinkauf));
                            altersguthaben = basicData.getAltersguthaben() - maxEinkauf;
                        } else {
                            int einkaufbetrag = (bezugSeekBar.getProgress() + 1) * wefrechnerStepSize;
                            einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(einkaufbetrag));
                            altersguthaben = basicData.getAltersguthaben() - einkaufbetrag;
                        }
                        altersguthabenNeuTextView.setText(
                                NumberFormatters.getCurrencyFormatter().format(Math.max(altersguthaben, 0)));
                    }

                    // These are the values cached by the pension and tax callbacks, so leaving the
                    // pledge tab restores the figures it had overwritten.
                    if (renteNeu != null) {
                        renteNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(renteNeu));
                    } else {
                        renteNeuTextView.setText("-");
                    }

                    if (steuerbelastung != null) {
                        steuerbelastungTextView.setText(NumberFormatters.getCurrencyFormatter().format(steuerbelastung));
                    } else {
                        steuerbelastungTextView.setText("-");
                    }
                } else {
                    // For a pledge the view shows the capital unchanged, the pension as 0 and no
                    // tax. The steps below only set labels and start no request.
                    bezugSeekBar.setVisibility(View.GONE);
                    verpfaendungSeekBar.setVisibility(View.VISIBLE);
                    renteInfoButton.setVisibility(View.INVISIBLE);
                    // Without basic data there is no amount yet.
                    if (basicData != null) {
                        double maxEinkauf = Math.round(basicData.getKapitalWef());
                        if ((verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize > maxEinkauf) {
                            einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(maxEinkauf));
                        } else {
                            int einkaufbetrag = (verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize;
                            einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(einkaufbetrag));
                        }
                        altersguthabenNeuTextView.setText(
                                NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
                        renteNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(0));
                        steuerbelastungTextView.setText("-");
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Position 0 shows the calculator, position 1 the tax calculation, and every other
        // position the tips. Exactly one of the three scroll views is visible.
        wefrechnerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (wefrechnerTabLayout.getSelectedTabPosition() ==  0) {
                    rechnerScrollView.setVisibility(View.VISIBLE);
                    tippsSrollView.setVisibility(View.GONE);
                    steuerberechnungScrollView.setVisibility(View.GONE);
                } else if (wefrechnerTabLayout.getSelectedTabPosition() ==  1) {
                    rechnerScrollView.setVisibility(View.GONE);
                    tippsSrollView.setVisibility(View.GONE);
                    steuerberechnungScrollView.setVisibility(View.VISIBLE);
                } else {
                    rechnerScrollView.setVisibility(View.GONE);
                    tippsSrollView.setVisibility(View.VISIBLE);
                    steuerberechnungScrollView.setVisibility(View.GONE);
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

        // Selecting tab 1 also fires the tab listener above, which sets the same visibility.
        // Setting it here directly keeps the view right even when tab 1 is already selected and
        // the listener does not fire.
        steuerBerechnungButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tippsSrollView.setVisibility(View.GONE);
                steuerberechnungScrollView.setVisibility(View.VISIBLE);
                wefrechnerTabLayout.getTabAt(1).select();
            }
        });

        // With a verified email, the wizard starts with the chosen amount. Math.min of an int and
        // a double yields a double, so the "einkaufBetrag" extra is stored as a double. For
        // example, step 1000 at position 29 against a maximum of 25000 gives min(30000, 25000) =
        // 25000.0.
        antragOeffnenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (basicData.isEmailVerified()) {
                    double maxEinkauf = Math.round(basicData.getKapitalWef());
                    Intent intent = new Intent(WefrechnerPhoneActivity.this, WizardActivity.class);
                    intent.putExtra("wizardType", WizardType.Wef.getName());
                    intent.putExtra("einkaufBetrag", Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, maxEinkauf));
                    WefrechnerPhoneActivity.this.startActivity(intent);
                    WefrechnerPhoneActivity.this.finish();
                } else {
                    // Without verification, basic data is reloaded with the wizard flag set, and
                    // the basic-data handler repeats the verification check on the fresh result.
                    reloadForWizardStart = true;
                    LongSparseArray<LoaderManager.LoaderCallbacks> requestArray = new LongSparseArray<>();
                    requestArray.put(786678768, basicDataCallback);
                    DataManager.getInstance().performRequest(requestArray, getSupportLoaderManager(), WefrechnerPhoneActivity.this);
                }
            }
        });

        // onProgressChanged only updates the amount label while dragging. The tax and pension
        // requests wait until the finger lifts in onStopTrackingTouch. For example, with a maximum
        // of 8000 and step 250, position 32 gives 33 * 250 = 8250, which is above 8000, so 8000 is
        // shown.
        bezugSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (basicData != null) {
                    double maxEinkauf = Math.round(basicData.getKapitalWef());
                    if ((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize > maxEinkauf) {
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(maxEinkauf));
                    } else {
                        int einkaufbetrag = (bezugSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(einkaufbetrag));
                    }
                }
                else {
                    // Without basic data there is no maximum to cap against, so the label is
                    // cleared.
                    einkaufsbetragTextView.setText("");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar starts both requests for the new amount and logs one
                // simulation event per release, not per step.
                updateSteuerbelastung();
                updateCalculations();
                AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorSimulation);
            }
        });

        // The pledge bar starts no request, because the pledge view shows fixed capital, pension
        // and tax values.
        verpfaendungSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (basicData != null) {
                    double maxEinkauf = Math.round(basicData.getKapitalWef());
                    if ((verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize > maxEinkauf) {
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(maxEinkauf));
                    } else {
                        int einkaufbetrag = (verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(einkaufbetrag));
                    }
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
            }
        });

        // The switch state is recorded for saving, then the tax inputs are locked or unlocked.
        // While either switch is on, updateSteuerbelastung shows "-" and clears the cached tax.
        ausserhalbSchweizSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                changeDisableState();
                updateSteuerbelastung();
            }
        });

        quellensteuerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());
                changeDisableState();
                updateSteuerbelastung();
            }
        });


        // Each edit recolors the zip field (red below four characters) and starts the tax request.
        // With fewer than four characters, the request falls back to the employer zip when one
        // exists.
        plzEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changeDisableState();
                updateSteuerbelastung();
            }
        });

        // Restores the saved input. Gson turns the JSON object into a map whose strings come back
        // as String and whose booleans come back as Boolean. The casts below rely on the close
        // handler having written both switch keys, which it does whenever saving is on.
        if (UserStorage.getInstance().getSaveWefrechnerData()) {
            String storedEntries = UserStorage.getInstance().getWefrechnerData();
            if (!storedEntries.isEmpty()) {
                Gson gson = new Gson();
                enteredValues =
                        gson.fromJson(storedEntries, new TypeToken<Map<String, Object>>() {
                        }.getType());

                plzEditText.setText((String) enteredValues.get("plz"));
                childsButton.setText((String) enteredValues.get("childs"));
                konfessionButton.setText((String) enteredValues.get("konfession"));
                zivilstandButton.setText((String) enteredValues.get("zivilstand"));
                ausserhalbSchweizSwitch.setChecked((boolean) enteredValues.get("wohnhaftAusserhalb"));
                quellensteuerSwitch.setChecked((boolean) enteredValues.get("quellensteuerpflichtig"));
                // The save switch mirrors the stored flag: on when restoring, off when saving was
                // disabled.
                speichernSwitch.setChecked(true);
            }
        } else {
            speichernSwitch.setChecked(false);
        }

        // basicData is still null here, so this call disables every tax input and grays it out
        // until data arrives.
        changeDisableState();

        // Sends the same basic-data request again under the same loader id as the first request.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LongSparseArray<LoaderManager.LoaderCallbacks> requestArray = new LongSparseArray<>();
                requestArray.put(786678768, basicDataCallback);
                DataManager.getInstance().performRequest(requestArray, getSupportLoaderManager(), WefrechnerPhoneActivity.this);
            }
        });

        // The first basic-data request. The handler destroys this loader id after every result, so
        // the try-again and wizard paths each get a fresh BasicDataLoader.
        LongSparseArray<LoaderManager.LoaderCallbacks> requestArray = new LongSparseArray<>();
        requestArray.put(786678768, basicDataCallback);
        DataManager.getInstance().performRequest(requestArray, getSupportLoaderManager(), this);
    }

    /**
     * Logs the display event on every resume, including returns from other screens, not only on
     * the first start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wefrechner_menu, menu);
        return true;
    }

    /**
     * The close item always stores the save flag. When saving is on, it adds the zip (only if it
     * has at least four characters) and both switch states to the map and saves the whole map, so
     * popup choices made earlier persist too. When saving is off, the stored string is emptied,
     * and onCreate treats an empty string as nothing to restore.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_close) {

            UserStorage.getInstance().storeSaveWefrechnerData(speichernSwitch.isChecked());
            if (speichernSwitch.isChecked()) {
                if (plzEditText.getText().length() >= 4) {
                    enteredValues.put("plz", plzEditText.getText().toString());
                }
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());

                Gson gson = new Gson();
                UserStorage.getInstance().storeWefrechnerData(gson.toJson(enteredValues));
            } else {
                UserStorage.getInstance().storeWefrechnerData("");
            }

            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
                @NonNull
                @Override
                public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, @Nullable Bundle args) {
                    // The reload flag is passed to the loader at creation time, so it must be set
                    // before the request, as the open-request button does.
                    return new BasicDataLoader(WefrechnerPhoneActivity.this, reloadForWizardStart);
                }

                @Override
                public void onLoadFinished(
                        @NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader,
                        @NonNull AsyncTaskLoaderResult<BasicData> data
                ) {
                    // Wizard-start branch: taken only after the open-request button asked for a
                    // reload. It stores the fresh data and clears the flag first, so later loads
                    // go through the normal branch.
                    if (data.getResult() != null && reloadForWizardStart) {
                        basicData = data.getResult();
                        reloadForWizardStart = false;
                        if (basicData.isEmailVerified()){
                            double maxEinkauf = Math.round(basicData.getKapitalWef());
                            Intent intent = new Intent(WefrechnerPhoneActivity.this, WizardActivity.class);
                            intent.putExtra("wizardType", WizardType.Wef.getName());
                            intent.putExtra("einkaufBetrag", Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, maxEinkauf));
                            WefrechnerPhoneActivity.this.startActivity(intent);
                            WefrechnerPhoneActivity.this.finish();
                        } else {
                            // The email is still unverified, so a dialog is shown. Its positive
                            // button restarts the email-verification loader, which sends the
                            // verification mail again.
                            MessageAlertDialogFragment.showMessageFragment(
                                    getString(R.string.profile_pending_validation_title),
                                    getString(R.string.profile_pending_validation_text),
                                    getString(R.string.profile_pending_validation_resend),
                                    getString(R.string.ok),
                                    "PENDING_VALIDATION_ALERT",
                                    getSupportFragmentManager(),
                                    true,
                                    new MessageAlertDialogFragment.MessageAlertCallback() {
                                        @Override
                                        public void onPositiveResult() {
                                            getSupportLoaderManager().restartLoader(
                                                    46365345,
                                                    null,
                                                    emailVerificationCallback);
                                        }
                                    });
                        }
                    } else if (data.getResult() != null) {
                        basicData = data.getResult();
                        changeDisableState();
                        double maxEinkauf = Math.round(basicData.getKapitalWef());
                        maxEinkaufsTextView.setText(NumberFormatters.getCurrencyFormatter().format(maxEinkauf));
                        altersguthabenBisherTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
                        // The step grows with the maximum: up to 5000 uses 100, up to 10000 uses
                        // 250, up to 100000 uses 1000, up to 100000000 uses 5000, and anything
                        // larger uses 100. For example, 8000 gives step 250 and a bar maximum of
                        // (int)(8000 / 250) = 32; 250000 gives step 5000 and a maximum of 50.
                        if (maxEinkauf <= 5000) {
                            wefrechnerStepSize = 100;
                        } else if (maxEinkauf <= 10000) {
                            wefrechnerStepSize = 250;
                        } else if (maxEinkauf <= 100000) {
                            wefrechnerStepSize = 1000;
                        } else if (maxEinkauf <= 100000000) {
                            wefrechnerStepSize = 5000;
                        } else {
                            wefrechnerStepSize = 100;
                        }
                        bezugSeekBar.setMax((int) (maxEinkauf / wefrechnerStepSize));
                        verpfaendungSeekBar.setMax((int) (maxEinkauf / wefrechnerStepSize));

                        // The progress passed here exceeds the bar maximum, and SeekBar clamps it
                        // to the maximum, so both bars start at the far end. For example, with
                        // maximum 32, setProgress(8000) lands on 32, which shows 33 * 250 = 8250
                        // capped to 8000.
                        bezugSeekBar.setProgress((int) maxEinkauf);
                        verpfaendungSeekBar.setProgress((int) maxEinkauf);

                        // A maximum of 20000 or more enables both bars and the open-request
                        // button. A maximum of exactly 0 shows the zero-maximum warning. Any other
                        // value below 20000 shows the minimum warning and keeps everything locked.
                        if (maxEinkauf >= 20000) {
                            bezugSeekBar.setEnabled(true);
                            verpfaendungSeekBar.setEnabled(true);
                            antragOeffnenButton.setEnabled(true);
                        } else if (maxEinkauf == 0) {
                            antragOeffnenButton.setEnabled(false);
                            bezugSeekBar.setEnabled(false);
                            verpfaendungSeekBar.setEnabled(false);
                            MessageAlertDialogFragment.showMessageFragment(
                                    getString(R.string.warning),
                                    getString(R.string.wefrechner_maxeinkauf_0),
                                    getString(R.string.ok),
                                    "MAX_EINKAUF_0_TAG",
                                    getSupportFragmentManager(), true);
                        } else {
                            antragOeffnenButton.setEnabled(false);
                            bezugSeekBar.setEnabled(false);
                            verpfaendungSeekBar.setEnabled(false);
                            MessageAlertDialogFragment.showMessageFragment(
                                    getString(R.string.warning),
                                    getString(R.string.wefrechner_minimal),
                                    getString(R.string.ok),
                                    "MINIMAL_TAG",
                                    getSupportFragmentManager(),
                                    true);
                        }
                        // This first shows capital plus the maximum. The pension callback later
                        // replaces it with capital minus the selected amount, floored at zero.
                        altersguthabenNeuTextView.setText(
                                NumberFormatters.getCurrencyFormatter().format(
                                        basicData.getAltersguthaben() + maxEinkauf));

                        // Any land code other than 0 and 756 turns the outside switch on. That
                        // also fires the switch listener, which locks the tax inputs.
                        if (basicData.getLandCd() != 0 && basicData.getLandCd() != 756) {
                            ausserhalbSchweizSwitch.setChecked(true);
                            changeDisableState();
                            updateSteuerbelastung();
                        }

                        // Saved input exists. The zip is only filled from basic data when none was
                        // saved, so a restored zip is kept; otherwise only the hint changes.
                        if (UserStorage.getInstance().getSaveWefrechnerData()
                                && !UserStorage.getInstance().getWefrechnerData().isEmpty()) {
                            if (enteredValues.get("plz") == null && basicData.getPlz() != null
                                    && !basicData.getPlz().isEmpty()) {
                                plzEditText.setText(basicData.getPlz());
                            } else if (enteredValues.get("plz") == null && basicData.getArbeitgeberPlz() != null
                                    && !basicData.getArbeitgeberPlz().isEmpty()) {
                                plzEditText.setHint(
                                        String.format(Locale.getDefault(),
                                                getString(R.string.wefrechner_basis_plz_arbeitgeber),
                                                basicData.getArbeitgeberPlz()));
                            } else {
                                plzEditText.setHint(R.string.wefrechner_please_type);
                            }
                        } else {
                            // Without saved input, the map gets defaults: marital status from
                            // basic data, confession as no answer and zero children. The buttons
                            // then show those defaults.
                            enteredValues.put("zivilstand", basicData.getZivilstand());
                            enteredValues.put("konfession", getString(R.string.wefrechner_keine_angabe));
                            enteredValues.put("childs",
                                    String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 0));
                            if (basicData.getZivilstand().isEmpty()) {
                                zivilstandButton.setText(R.string.wefrechner_please_choose);
                            } else {
                                zivilstandButton.setText(basicData.getZivilstand());
                            }

                            if (basicData.getPlz() != null && !basicData.getPlz().isEmpty()) {
                                plzEditText.setText(basicData.getPlz());
                            } else if (basicData.getArbeitgeberPlz() != null) {
                                plzEditText.setHint(
                                        String.format(Locale.getDefault(),
                                                getString(R.string.wefrechner_basis_plz_arbeitgeber),
                                                basicData.getArbeitgeberPlz()));
                            } else {
                                plzEditText.setHint(R.string.wefrechner_please_type);
                            }

                            childsButton.setText(
                                    (String) enteredValues.get("childs"));
                            konfessionButton.setText(
                                    (String) enteredValues.get("konfession"));
                        }
                        // A final refresh with the new step size. It locks or unlocks the inputs
                        // and starts the tax and pension requests for the initial bar position.
                        changeDisableState();
                        updateSteuerbelastung();
                        updateCalculations();
                    } else if (ErrorHandler.handleException(WefrechnerPhoneActivity.this, data.getException())) {
                        errorView.setVisibility(View.VISIBLE);
                        errorLabel.setText(ErrorHandler.getErrorText(WefrechnerPhoneActivity.this));
                    }
                    // The loader is destroyed after every result, so a later request under this id
                    // goes through onCreateLoader again and picks up the current reload flag.
                    getSupportLoaderManager().destroyLoader(786678768);
                }

                @Override
                public void onLoaderReset(
                        @NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader
                ) {
                }
    };

    /**
     * The inputs are enabled only when basic data is loaded and both switches are off. Disabled
     * inputs turn light gray. For example, with data loaded, switches off and zip "80", the field
     * is enabled but red; "8000" gets the normal text color.
     */
    private void changeDisableState() {
        boolean shouldBeEnabled = basicData != null
                && !ausserhalbSchweizSwitch.isChecked()
                && !quellensteuerSwitch.isChecked();

        int textColor;
        if (shouldBeEnabled) {
            textColor = ContextCompat.getColor(this, R.color.textColor);
        } else {
            textColor = Color.LTGRAY;
        }

        plzEditText.setEnabled(shouldBeEnabled);
        plzTitle.setEnabled(shouldBeEnabled);
        plzEditText.setTextColor(shouldBeEnabled && plzEditText.getText().length() < 4 ?
                Color.RED : textColor);

        zivilstandButton.setEnabled(shouldBeEnabled);
        zivilstandTitle.setEnabled(shouldBeEnabled);
        zivilstandButton.setTextColor(textColor);

        childsButton.setEnabled(shouldBeEnabled);
        childTitle.setEnabled(shouldBeEnabled);
        childsButton.setTextColor(textColor);

        konfessionButton.setEnabled(shouldBeEnabled);
        konfessionTitle.setEnabled(shouldBeEnabled);
        konfessionButton.setTextColor(textColor);
    }

    /**
     * Builds the tax request from the current input, or shows "-" when something is missing. A zip
     * counts as present when at least four characters are typed or the employer zip is non-empty.
     * The marital status comes from the map first and from basic data second.
     */
    private void updateSteuerbelastung() {
        boolean hasPlz = false;
        if (plzEditText.getText().length() >= 4) {
            hasPlz = true;
        } else if (basicData != null && basicData.getArbeitgeberPlz() != null
                && !basicData.getArbeitgeberPlz().isEmpty()) {
            hasPlz = true;
        }

        String maritalStatus = "";
        if (enteredValues.get("zivilstand") != null) {
            maritalStatus = (String) enteredValues.get("zivilstand");
        } else if (basicData != null) {
            maritalStatus = basicData.getZivilstand();
        }

        boolean inSwiss = !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked();

        // Any missing piece (zip, marital status or basic data), or either switch turned on, ends
        // here without a request.
        if (!hasPlz || !inSwiss || maritalStatus == null || maritalStatus.isEmpty()  || basicData == null) {
            steuerbelastungTextView.setText("-");
            // An earlier result no longer applies, so the bezug tab shows "-" as well.
            steuerbelastung = null;
            return;
        }

        double maxEinkauf = Math.round(basicData.getKapitalWef());
        // This is the same capped amount the bars show. For example, position 4 with step 1000 and
        // a maximum of 3600 gives min(5000, 3600) = 3600.
        double einkaufbetrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, maxEinkauf);
        postData = new WefPostData();
        postData.setCapital(basicData.getAltersguthaben());
        postData.setAmountPurchase(einkaufbetrag);
        // The request always uses the current calendar year.
        postData.setYear(Calendar.getInstance().get(Calendar.YEAR));
        // A typed zip of at least four characters wins; otherwise the employer zip is used, which
        // the gate above ensures is non-empty in that case.
        postData.setZip(plzEditText.getText().length() >= 4 ?
                plzEditText.getText().toString() : basicData.getArbeitgeberPlz());
        // The married and registered-partnership labels send 2; every other label sends 1. The
        // comparison uses the same string resources as the marital-status popup, so those labels
        // must stay identical.
        if (maritalStatus.equals(getString(R.string.verheiratet)) || maritalStatus.equals(getString(R.string.lebenspartnerschaft))) {
            postData.setPartnership(2);
        } else {
            postData.setPartnership(1);
        }
        String childText = "0";
        if (enteredValues.get("childs") != null) {
            childText = (String) enteredValues.get("childs");
        }
        // Only the first character of the stored children label is parsed as the count, so "0" by
        // default gives 0. A label whose first character is not a digit makes Integer.valueOf
        // throw NumberFormatException.
        postData.setNumChildren(Integer.valueOf(childText.substring(0, 1)));
        // Each confession label maps to its own code: reformed 2, catholic 3, christ-catholic 4,
        // other 1. No answer, or a missing or unmatched label, stays 0.
        int denomination = 0;
        if (enteredValues.get("konfession") != null
                && enteredValues.get("konfession").equals(getString(R.string.religion_reformiert))) {
            denomination = 2;
        } else if (enteredValues.get("konfession") != null
                && enteredValues.get("konfession").equals(getString(R.string.religion_katholisch))) {
            denomination = 3;
        } else if (enteredValues.get("konfession") != null
                && enteredValues.get("konfession").equals(getString(R.string.religion_christkatholisch))) {
            denomination = 4;
        } else if (enteredValues.get("konfession") != null
                && enteredValues.get("konfession").equals(getString(R.string.religion_other))) {
            denomination = 1;
        }

        postData.setDenomination(denomination);

        // The spinner replaces the tax text, and the bezug bar stays locked until the tax callback
        // runs, so the amount cannot change while the request is pending.
        steuerbelastungProgress.setVisibility(View.VISIBLE);
        steuerbelastungTextView.setVisibility(View.INVISIBLE);
        steuerbelastungProgress.animate();
        bezugSeekBar.setEnabled(false);
        LongSparseArray<LoaderManager.LoaderCallbacks> requestArray = new LongSparseArray<>();
        requestArray.put(8658697, steuerbelastungLoaderCallback);
        DataManager.getInstance().performRequest(requestArray, getSupportLoaderManager(), this);
    }

    /**
     * Hides the capital and pension values behind spinners and locks the bezug bar. The amount
     * itself is read from the bar only when the pension loader is created.
     */
    private void updateCalculations() {
        altersguthabenNeuTextView.setVisibility(View.INVISIBLE);
        altersguthabenProgress.setVisibility(View.VISIBLE);
        altersguthabenProgress.animate();
        renteNeuTextView.setVisibility(View.INVISIBLE);
        renteProgress.setVisibility(View.VISIBLE);
        renteProgress.animate();
        bezugSeekBar.setEnabled(false);
        LongSparseArray<LoaderManager.LoaderCallbacks> requestArray = new LongSparseArray<>();
        requestArray.put(1323424, wefDataCallback);
        DataManager.getInstance().performRequest(requestArray, getSupportLoaderManager(), WefrechnerPhoneActivity.this);
    }

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> steuerbelastungLoaderCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {
                @NonNull
                @Override
                public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(
                        int id,
                        @Nullable Bundle args
                ) {
                    // postData was filled by updateSteuerbelastung just before this request, so
                    // this loader always gets the input of the latest call.
                    return new WefrechnerSteuerbelastungLoader(WefrechnerPhoneActivity.this, postData);
                }

                @Override
                public void onLoadFinished(
                        @NonNull Loader<AsyncTaskLoaderResult<Double>> loader,
                        @NonNull AsyncTaskLoaderResult<Double> data
                ) {
                    // A result is shown and cached for the bezug tab. On a handled error, "-" is
                    // shown. On an error ErrorHandler does not handle, the previous text stays.
                    if (data.getResult() != null) {
                        steuerbelastungTextView.setText(
                                NumberFormatters.getCurrencyFormatter().format(
                                        data.getResult()));
                        steuerbelastung = data.getResult();
                    } else if (ErrorHandler.handleException(WefrechnerPhoneActivity.this, data.getException())) {
                        steuerbelastungTextView.setText("-");
                    }
                    steuerbelastungProgress.setVisibility(View.INVISIBLE);
                    steuerbelastungTextView.setVisibility(View.VISIBLE);
                    // The bar is unlocked by comparing the unrounded KapitalWef against 20000,
                    // which is the same threshold the basic-data handler uses.
                    bezugSeekBar.setEnabled(basicData != null && basicData.getKapitalWef() >= 20000);
                    // The loader is destroyed so the next tax request builds a new loader from the
                    // fresh postData.
                    getSupportLoaderManager().destroyLoader(8658697);
                }

                @Override
                public void onLoaderReset(
                        @NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {
                }
            };

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>> wefDataCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {
                @NonNull
                @Override
                public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, @Nullable Bundle args) {
                    double maxEinkauf = Math.round(basicData.getKapitalWef());
                    int einkaufbetrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize,
                            (int) maxEinkauf);
                    return new WefrechnerDataLoader(WefrechnerPhoneActivity.this, einkaufbetrag);
                }

                @Override
                public void onLoadFinished(
                        @NonNull Loader<AsyncTaskLoaderResult<Double>> loader,
                        @NonNull AsyncTaskLoaderResult<Double> data
                ) {
                    // The new pension is the basic-data pension minus the loaded reduction. For
                    // example, 30000 - 2500 = 27500; that value is also cached for the bezug tab.
                    if (data.getResult() != null) {
                        renteNeuTextView.setText(
                                NumberFormatters.getCurrencyFormatter().format(
                                        basicData.getRenteAlter() - data.getResult()));
                        renteNeu = basicData.getRenteAlter() - data.getResult();
                    } else if (ErrorHandler.handleException(WefrechnerPhoneActivity.this, data.getException())) {
                        renteNeuTextView.setText("-");
                    }
                    // The capital shown is the current capital minus the selected amount, floored
                    // at zero. For example, 120000 - 30000 = 90000; an amount above the capital
                    // shows 0.
                    double maxEinkauf = Math.round(basicData.getKapitalWef());
                    int einkaufbetrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize,
                            (int) maxEinkauf);
                    double altersguthaben = basicData.getAltersguthaben() - einkaufbetrag;
                    altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(
                            Math.max(altersguthaben, 0)));
                    altersguthabenProgress.setVisibility(View.INVISIBLE);
                    altersguthabenNeuTextView.setVisibility(View.VISIBLE);
                    renteNeuTextView.setVisibility(View.VISIBLE);
                    renteProgress.setVisibility(View.INVISIBLE);
                    bezugSeekBar.setEnabled(basicData != null && basicData.getKapitalWef() >= 20000);
                    // The loader is destroyed so the next request under this id computes the
                    // amount again from the bar.
                    getSupportLoaderManager().destroyLoader(1323424);
                }

                @Override
                public void onLoaderReset(
                        @NonNull Loader<AsyncTaskLoaderResult<Double>> loader
                ) {
                }
    };

    /**
     * The boolean result is ignored. Destroying the loader only makes sure the next dialog
     * confirmation sends the mail again through restartLoader.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> emailVerificationCallback =
            new LoaderManager.LoaderCallbacks<Boolean>() {
                @NonNull
                @Override
                public Loader<Boolean> onCreateLoader(int id, @Nullable Bundle args) {
                    return new SendEmailVerificationLoader(WefrechnerPhoneActivity.this);
                }

                @Override
                public void onLoadFinished(
                        @NonNull Loader<Boolean> loader,
                        @NonNull Boolean data
                ) {
                    getSupportLoaderManager().destroyLoader(46365345);
                }

                @Override
                public void onLoaderReset(
                        @NonNull Loader<Boolean> loader
                ) {
                }
            };

    /**
     * Shows a list of labels in a popup anchored below the given button. The list sits inside a
     * card with margin and padding, inside a frame layout. Tapping an item hands its label to the
     * delegate and closes the popup; tapping outside closes it without a choice.
     */
    private void showPopup(final Button button, List<String> values, final ValueSelected delegate) {
        final ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, values);
        listView.setAdapter(adapter);
        final PopupWindow popup = new PopupWindow(this);
        popup.setOutsideTouchable(true);
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CardView cardView = new CardView(this);
        cardView.setCardBackgroundColor(Color.LTGRAY);
        cardView.setElevation(9f);
        cardView.addView(listView);
        layout.addView(cardView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The label is read back from the adapter, so the delegate receives exactly one of
                // the strings passed in.
                String label = (String) listView.getAdapter().getItem(i);
                delegate.onValueSelected(label);
                popup.dismiss();
            }
        });

        listView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The same dimension is used both for the card's outer margin and for its inner padding.
        float dpPadding = getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins((int) dpPadding, (int) dpPadding,
                (int) dpPadding, (int) dpPadding);
        cardView.setLayoutParams(layoutParams);
        cardView.setPadding((int) dpPadding, (int) dpPadding,
                (int) dpPadding, (int) dpPadding);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width comes from a fixed dimension, while the height wraps the list.
        popup.setWidth((int) getResources().getDimension(R.dimen.wefrechner_popup_width));
        popup.setContentView(layout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.showAsDropDown(button);
    }

    /**
     * Offers five marital states. Only the married and registered-partnership labels change the
     * tax request, to code 2.
     */
    private void showZivilstandPopup() {
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.verheiratet));
        values.add(getString(R.string.geschieden));
        values.add(getString(R.string.ledig));
        values.add(getString(R.string.verwitwet));
        values.add(getString(R.string.lebenspartnerschaft));
        showPopup(zivilstandButton, values, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                zivilstandButton.setText(value);
                enteredValues.put("zivilstand", value);
                updateSteuerbelastung();
            }
        });
    }

    /**
     * Offers zero to five children, with the singular string for one. The tax request reads the
     * count from the first character of the chosen label.
     */
    private void showChildsPopup() {
        List<String> values = new ArrayList<>();
        values.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 0));
        values.add(getString(R.string.wefrechner_child));
        values.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 2));
        values.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 3));
        values.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 4));
        values.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 5));
        showPopup(childsButton, values, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                childsButton.setText(value);
                enteredValues.put("childs", value);
                updateSteuerbelastung();
            }
        });
    }

    /**
     * The first entry means no answer and maps to confession code 0 in the tax request; the others
     * map to codes 2, 3, 4 and 1 in list order.
     */
    private void showKonfessionPopup() {
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.wefrechner_keine_angabe));
        values.add(getString(R.string.religion_reformiert));
        values.add(getString(R.string.religion_katholisch));
        values.add(getString(R.string.religion_christkatholisch));
        values.add(getString(R.string.religion_other));
        showPopup(konfessionButton, values, new ValueSelected() {
            @Override
            public void onValueSelected(String value) {
                konfessionButton.setText(value);
                enteredValues.put("konfession", value);
                updateSteuerbelastung();
            }
        });
    }

    /**
     * Takes the clicked view, which matches the signature Android uses for click handlers declared
     * in layout XML; nothing in this class calls it directly.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }

    /**
     * A callback used by showPopup. Each caller stores the chosen label in its button and in
     * enteredValues, then starts a new tax request.
     */
    private interface ValueSelected {
        void onValueSelected(String value);
    }
}
