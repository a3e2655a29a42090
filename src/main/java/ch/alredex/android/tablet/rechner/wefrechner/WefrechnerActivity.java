/*
 * Drives a calculator screen: it loads BasicData, lets the user pick an amount with one of two
 * seekbars, and shows the resulting altersguthaben, rente and steuerbelastung next to the current
 * values. Four loader callbacks carry data in, each keyed by a fixed loader ID and started through
 * DataManager.performRequest. The basic data load runs first; the seekbar, switches, PLZ field and
 * popups then trigger the wef data and steuerbelastung loads through updateCalculations and
 * updateSteuerersparnis. The fields basicData, wefrechnerStepSize and enteredValues are shared by
 * all handlers, which mostly show nothing useful until the basic data callback has filled them.
 * enteredValues holds the tax inputs as display labels and is saved as JSON through UserStorage
 * when the screen is closed from the menu with speichernSwitch on.
 */
package ch.alredex.android.tablet.rechner.wefrechner;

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
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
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
import ch.alredex.android.helper.ResourceUtil;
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

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loader results and view events are delivered on the main thread, so the fields below are read
 * and written by the listeners and callbacks without any locking.
 */
public class WefrechnerActivity extends AppCompatActivity {

    // basic views
    private TabLayout bezugTabLayout;
    /**
     * Shows basicData.getKapitalWef() formatted as currency, which is also the upper limit of both
     * seekbars.
     */
    private TextView maxEinkaufsTextView;
    /**
     * The bezug tab listener switches these titles between the bezug and the verpfaendung labels.
     */
    private TextView vorherTitleTextView, nachherTitleTextView;

    // extra basic data
    private TextView altersguthabenBisherTextView, altersguthabenNeuTextView;
    /**
     * Shown in place of altersguthabenNeuTextView while the wef data loader runs, then hidden
     * again in wefDataCallback.onLoadFinished.
     */
    private ProgressBar altersguthabenProgress;

    /**
     * The bisher view keeps basicData.getRenteAlter(); the neu view shows the wef data loader
     * result on the bezug tab.
     */
    private TextView renteBisherTextView, renteNeuTextView;
    private ProgressBar renteProgress;

    /**
     * Enabled only when the rounded kapitalWef is at least 20000; disabled for 0 and for anything
     * below that limit.
     */
    private Button antragOeffnenButton;

    // infos
    private TabLayout wefrechnerTabLayout;
    /**
     * Exactly one of these two layouts is visible, chosen by wefrechnerTabLayout position or
     * forced to the calculation layout by the steuerersparnis button.
     */
    private LinearLayout tippsLayout, steuerberechnungLayout;

    private Button konfessionButton, zivilstandButton, childsButton;
    private TextView plzTitle, zivilstandTitle, childTitle, konfessionTitle;
    /**
     * A PLZ counts as entered only with at least four characters; shorter text is coloured red by
     * changeDisableState and ignored by updateSteuerersparnis and when saving.
     */
    private EditText plzEditText;
    /**
     * The first two switches disable the tax inputs and block the steuerbelastung request;
     * speichernSwitch only decides on menu close whether enteredValues is persisted.
     */
    private Switch ausserhalbSchweizSwitch, speichernSwitch, quellensteuerSwitch;

    /**
     * Visible on the bezug tab and hidden (INVISIBLE) on the verpfaendung tab.
     */
    private ImageButton renteInfoButton;

    // error views
    private LinearLayout errorView;
    private TextView errorLabel;

    // data
    private TextView steuerbelastungTextView;
    /**
     * Spinner that replaces steuerbelastungTextView while the steuerbelastung loader runs.
     */
    private ProgressBar steuerbelastungProgress;
    /**
     * Displays the amount the active seekbar stands for, capped at the rounded kapitalWef.
     */
    private TextView einkaufsbetragTextView;

    /**
     * Both seekbars share wefrechnerStepSize and the same max; a progress p stands for (p + 1) *
     * step, capped at kapitalWef, so progress 0 is one step rather than zero. Only the bezug
     * seekbar feeds the loaders.
     */
    private SeekBar bezugSeekBar, verpfaendungSeekBar;

    /**
     * Null until the first successful basic data load; the tab, seekbar and calculation code check
     * it before reading amounts.
     */
    private BasicData basicData;
    /**
     * Rebuilt by updateSteuerersparnis just before the steuerbelastung loader is requested, and
     * read by that loader's onCreateLoader.
     */
    private WefPostData postData;
    /**
     * Last successful steuerbelastung result, kept so the bezug tab can show it again after the
     * verpfaendung tab overwrote the text with "-"; null until a load succeeds.
     */
    private Double steuerbelastung;
    /**
     * Last successful wef data result, redisplayed when the bezug tab is selected again; null
     * shows "-".
     */
    private Double renteNeu;

    /**
     * Currency amount per seekbar step, chosen from the maximum in the basic data callback; it
     * stays 0 before that, so every amount computed earlier comes out as 0.
     */
    private int wefrechnerStepSize;
    /**
     * Keys used by the shown code are plz, zivilstand, childs, konfession, wohnhaftAusserhalb and
     * quellensteuerpflichtig. When saved data exists, onCreate replaces the whole map with the one
     * Gson parses.
     */
    private Map<String, Object> enteredValues = new HashMap<>();
    /**
     * When true, the next basic data result is used only to decide between starting the wizard and
     * showing the e-mail verification dialog, not to fill the screen.
     */
    private boolean reloadForWizardStart;


    /**
     * Handles the wef data load (loader ID 1323424) for the amount chosen on the bezug seekbar,
     * then refreshes the neu values for rente and altersguthaben.
     */
    private final LoaderCallbacks<AsyncTaskLoaderResult<Double>> wefDataCallback =
            new LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {

                @NonNull
                @Override
                public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, Bundle args) {
                    // Formatting and parsing again rounds kapitalWef to the precision the currency
                    // formatter shows; if parsing fails the raw value is kept.
                    double max = basicData.getKapitalWef();
                    try {
                        max = NumberFormatters.getCurrencyFormatter().parse(NumberFormatters.getCurrencyFormatter().format(basicData.getKapitalWef())).doubleValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Example: step 1000, progress 45 gives 46 * 1000 = 46000; with a maximum of
                    // 45300 the loader receives 45300.
                    int betrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, (int)max);
                    return new WefrechnerDataLoader(WefrechnerActivity.this, betrag);
                }


                @Override
                public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader, AsyncTaskLoaderResult<Double> data) {
                    // A non-null result is shown and cached in renteNeu; otherwise "-" is shown
                    // only when ErrorHandler.handleException returns true, else the previous text
                    // stays.
                    if (data.getResult() != null) {
                        renteNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(data.getResult()));
                        renteNeu = data.getResult();
                    }
                    else if (ErrorHandler.handleException(WefrechnerActivity.this, data.getException())) {
                        renteNeuTextView.setText("-");
                    }

                    // update altersguthaben data
                    double max = Math.round(basicData.getKapitalWef());
                    int betrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, (int)max);
                    // Example: altersguthaben 50000 and betrag 20000 give 30000; with betrag 60000
                    // the difference is negative and the next line shows 0.
                    double altersguthaben = basicData.getAltersguthaben() - betrag;
                    altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(Math.max(altersguthaben, 0)));
                    altersguthabenProgress.setVisibility(View.INVISIBLE);
                    altersguthabenNeuTextView.setVisibility(View.VISIBLE);

                    // update rente data
                    renteNeuTextView.setVisibility(View.VISIBLE);
                    renteProgress.setVisibility(View.INVISIBLE);

                    // updateCalculations disabled the seekbar before the request; it is re-enabled
                    // only for a kapitalWef of at least 20000, the same limit used when the data
                    // first arrives.
                    bezugSeekBar.setEnabled(basicData != null && (basicData.getKapitalWef() >= 20000));
                    // Destroying the finished loader means the next request under this ID has no
                    // completed loader left to reuse.
                    getSupportLoaderManager().destroyLoader(1323424);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {
                    /* unused */
                }
            };

    /**
     * Handles the basic data load (loader ID 786678768), used both for the first screen setup and,
     * with reloadForWizardStart set, for the check before starting the wizard.
     */
    private final LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback =
            new LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {

                @NonNull
                @Override
                public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
                    // The loader receives the current reloadForWizardStart value, so the
                    // wizard-start reload is created with true.
                    return new BasicDataLoader(WefrechnerActivity.this, reloadForWizardStart);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {

                    // Wizard-start path: only taken with a result; on failure the flag stays set
                    // and the error branch below runs instead.
                    if (data.getResult() != null && reloadForWizardStart) {

                        basicData = data.getResult();
                        // Cleared here so that later basic data loads, such as a retry, take the
                        // normal setup path.
                        reloadForWizardStart = false;

                        if (basicData.isEmailVerified()) {
                            // The amount handed to the wizard is the bezug seekbar value capped at
                            // the rounded kapitalWef, as in the other amount calculations.
                            double kapitalWef = Math.round(basicData.getKapitalWef());

                            Intent wizardIntent = new Intent(WefrechnerActivity.this, WizardActivity.class);
                            wizardIntent.putExtra("wizardType", WizardType.Wef.getName());
                            double betrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, kapitalWef);
                            wizardIntent.putExtra("einkaufBetrag", betrag);
                            startActivity(wizardIntent);
                            // This screen is closed once the wizard is started.
                            WefrechnerActivity.this.finish();

                        } else {
                            // Unverified e-mail: the dialog's positive button (resend) starts the
                            // verification loader; the screen stays open.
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

                                            // restartLoader discards any earlier loader under this
                                            // ID, so each press sends a new verification request.
                                            getSupportLoaderManager().restartLoader(
                                                    46365345,
                                                    null,
                                                    emailVerificationCallback);
                                        }
                                    });
                        }
                    }
                    else if (data.getResult() != null) {
                        basicData = data.getResult();
                        // Called early so the tax inputs become enabled now that basicData is set;
                        // it is called again after the inputs are filled.
                        changeDisableState();

                        // set values
                        maxEinkaufsTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getKapitalWef()));

                        altersguthabenBisherTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));

                        renteBisherTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getRenteAlter()));

                        // set seekbar size
                        double max = basicData.getKapitalWef();
                        // Same formatter round trip as in wefDataCallback.onCreateLoader, so the
                        // seekbar range matches the shown maximum.
                        try {
                            max = NumberFormatters.getCurrencyFormatter().parse(NumberFormatters.getCurrencyFormatter().format(basicData.getKapitalWef())).doubleValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Step ladder by maximum: up to 5000 uses 100, up to 10000 uses 250, up to
                        // 100000 uses 1000, up to 100000000 uses 5000; anything larger falls back
                        // to 100.
                        if (max <= 5000.0)
                            wefrechnerStepSize = 100;
                        else if (max <= 10000.0)
                            wefrechnerStepSize = 250;
                        else if (max <= 100000.0)
                            wefrechnerStepSize = 1000;
                        else if (max <= 100000000)
                            wefrechnerStepSize = 5000;
                        else
                            wefrechnerStepSize = 100;

                        // Example: a maximum of 8000 uses step 250, so max is 8000 / 250 = 32;
                        // progress 32 stands for 33 * 250 = 8250, which is capped to 8000.
                        bezugSeekBar.setMax((int)(max / wefrechnerStepSize));
                        verpfaendungSeekBar.setMax((int)(max / wefrechnerStepSize));
                        // SeekBar clamps the progress to its max, so both seekbars start at their
                        // top position, i.e. the full maximum.
                        bezugSeekBar.setProgress((int)(max));
                        verpfaendungSeekBar.setProgress((int)(max));

                        // Seekbars and the request button are usable only from 20000; 0 gets its
                        // own warning and every other value below 20000, including negative ones,
                        // gets the minimal-amount warning.
                        if (max >= 20000) {
                            bezugSeekBar.setEnabled(true);
                            verpfaendungSeekBar.setEnabled(true);
                            antragOeffnenButton.setEnabled(true);
                        }
                        else if (max == 0) {
                            antragOeffnenButton.setEnabled(false);
                            bezugSeekBar.setEnabled(false);
                            verpfaendungSeekBar.setEnabled(false);

                            MessageAlertDialogFragment.showMessageFragment(
                                    getString(R.string.warning),
                                    getString(R.string.wefrechner_maxeinkauf_0),
                                    getString(R.string.ok),
                                    "MAX_EINKAUF_0_TAG",
                                    getSupportFragmentManager(),
                                    true);
                        }
                        else {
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

                        // update altersguthaben data
                        altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(Math.max(basicData.getAltersguthaben() - max, 0)));

                        // init ausserhalbschweiz swicht
                        if (((basicData.getLandCd() != 0) && (basicData.getLandCd() != 756))) {
                            ausserhalbSchweizSwitch.setChecked(true);
                            changeDisableState();

                            updateSteuerersparnis();
                        }

                        // Saved inputs were already put into the views in onCreate; here the PLZ
                        // field is only filled from basic data, or given a hint, when no PLZ was
                        // saved.
                        if (UserStorage.getInstance().getSaveWefrechnerData() && (!UserStorage.getInstance().getWefrechnerData().isEmpty())) {
                            if (enteredValues.get("plz") == null && basicData.getPlz() != null && !basicData.getPlz().isEmpty())
                                plzEditText.setText(basicData.getPlz());
                            else if (enteredValues.get("plz") == null && basicData.getArbeitgeberPlz() != null && !basicData.getArbeitgeberPlz().isEmpty())
                                plzEditText.setHint(String.format(Locale.getDefault(), getString(R.string.wefrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                            else
                                plzEditText.setHint(R.string.wefrechner_please_type);
                        }
                        else {
                            // With no saved state, defaults are seeded: the label of basic data's
                            // zivilstand, "no answer" as konfession and a 0-children label.
                            // updateSteuerersparnis later reads these strings back.
                            enteredValues.put("zivilstand", ResourceUtil.getStringResourceByName(WefrechnerActivity.this, basicData.getZivilstand().replace(" ", "_").toLowerCase()));
                            // Default konfession is the no-answer label, which
                            // updateSteuerersparnis maps to denomination 0.
                            enteredValues.put("konfession", getString(R.string.wefrechner_keine_angabe));
                            // The childs label must start with the digit of the count, because
                            // updateSteuerersparnis reads its first character as the number of
                            // children.
                            enteredValues.put("childs", String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_childs), 0));

                            // set zivilstandButton
                            if (basicData.getZivilstand().isEmpty())
                                zivilstandButton.setText(R.string.wefrechner_please_choose);
                            else
                                zivilstandButton.setText(ResourceUtil.getStringResourceByName(WefrechnerActivity.this, basicData.getZivilstand().replace(" ", "_").toLowerCase()));

                            // A PLZ in basic data fills the field; otherwise the hint names the
                            // arbeitgeber PLZ, which updateSteuerersparnis uses as a fallback when
                            // the field has fewer than four characters.
                            if (basicData.getPlz() != null && !basicData.getPlz().isEmpty())
                                plzEditText.setText(basicData.getPlz());
                            else if (basicData.getArbeitgeberPlz() != null)
                                plzEditText.setHint(String.format(Locale.getDefault(), getString(R.string.wefrechner_basis_plz_arbeitgeber), basicData.getArbeitgeberPlz()));
                            else
                                plzEditText.setHint(R.string.wefrechner_please_type);

                            // The buttons show the seeded labels so the popups and
                            // updateSteuerersparnis start from the same values.
                            childsButton.setText((String)enteredValues.get("childs"));
                            konfessionButton.setText((String)enteredValues.get("konfession"));
                        }

                        // Re-run after the PLZ and switches were set, since those decide the
                        // enable state and the PLZ text colour.
                        changeDisableState();

                        // Both loaders run side by side under their own IDs; each callback hides
                        // its own spinner when done.
                        updateSteuerersparnis();
                        updateCalculations();

                    } else if (ErrorHandler.handleException(WefrechnerActivity.this, data.getException())) {
                        errorView.setVisibility(View.VISIBLE);
                        errorLabel.setText(ErrorHandler.getErrorText(WefrechnerActivity.this));
                    }

                    getSupportLoaderManager().destroyLoader(786678768);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader) {
                    /* unused */
                }
            };

    /**
     * Sends the e-mail verification again (loader ID 46365345); the Boolean result is not used,
     * the loader is just destroyed.
     */
    private final LoaderCallbacks<Boolean> emailVerificationCallback =
            new LoaderCallbacks<Boolean>() {

                @NonNull
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    return new SendEmailVerificationLoader(WefrechnerActivity.this);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean data) {
                    getSupportLoaderManager().destroyLoader(46365345);

                }

                @Override
                public void onLoaderReset(@NonNull Loader<Boolean> loader) {
                    /* unused */
                }
            };


    /**
     * Handles the steuerbelastung load (loader ID 8658697) for the postData built in
     * updateSteuerersparnis.
     */
    private final LoaderCallbacks<AsyncTaskLoaderResult<Double>> steuerbelastungLoaderCallback = new LoaderCallbacks<AsyncTaskLoaderResult<Double>>() {

        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Double>> onCreateLoader(int id, Bundle args) {
            // postData is read when the loader is created, so it must be assigned before the
            // request; updateSteuerersparnis does this just before calling performRequest.
            return new WefrechnerSteuerbelastungLoader(WefrechnerActivity.this, postData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader, AsyncTaskLoaderResult<Double> data) {
            // As in wefDataCallback, a result is shown and cached; a failure shows "-" only when
            // ErrorHandler.handleException returns true.
            if (data.getResult() != null) {
                steuerbelastungTextView.setText(NumberFormatters.getCurrencyFormatter().format(data.getResult()));
                steuerbelastung = data.getResult();
            }
            else if (ErrorHandler.handleException(WefrechnerActivity.this, data.getException())) {
                steuerbelastungTextView.setText("-");
            }

            steuerbelastungProgress.setVisibility(View.INVISIBLE);
            steuerbelastungTextView.setVisibility(View.VISIBLE);

            // Re-enables the bezug seekbar that updateSteuerersparnis disabled, with the same
            // 20000 limit.
            bezugSeekBar.setEnabled(basicData != null && basicData.getKapitalWef() >= 20000);

            getSupportLoaderManager().destroyLoader(8658697);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Double>> loader) {
            /* unused */
        }
    };

    /**
     * Looks up the views, redirects to the wizard when a stored wizard run exists, wires every
     * listener, restores saved inputs and finally requests the basic data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wefrechner);

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setTitle(getString(R.string.wefrechner_title).toUpperCase());

        bezugTabLayout = findViewById(R.id.wefrechner_bezug_tab_layout);
        maxEinkaufsTextView = findViewById(R.id.wefrechner_maxeinkauf);
        vorherTitleTextView = findViewById(R.id.wefrechner_vorher);
        nachherTitleTextView = findViewById(R.id.wefrechner_nachher);

        altersguthabenBisherTextView = findViewById(R.id.wefrechner_alterguthaben_bisher);
        altersguthabenNeuTextView = findViewById(R.id.wefrechner_alterguthaben_neu);
        altersguthabenProgress = findViewById(R.id.wefrechner_altersguthaben_progress);

        renteNeuTextView = findViewById(R.id.wefrechner_rente_neu);
        renteBisherTextView = findViewById(R.id.wefrechner_rente_bisher);
        renteProgress = findViewById(R.id.wefrechner_rentenerhoehung_progress);

        Button steuerersparnisButton = findViewById(R.id.wefrechner_berechnung);
        steuerbelastungTextView = findViewById(R.id.wefrechner_steuerbelastung);
        steuerbelastungProgress = findViewById(R.id.wefrechner_steuerbelastung_progress);

        einkaufsbetragTextView = findViewById(R.id.wefrechner_einkaufsbetrag);

        bezugSeekBar = findViewById(R.id.wefrechner_bezug_seekbar);
        verpfaendungSeekBar = findViewById(R.id.wefrechner_verpfaendung_seekbar);

        antragOeffnenButton = findViewById(R.id.wefrechner_antrag);

        wefrechnerTabLayout = findViewById(R.id.wefrechner_tab_layout);
        tippsLayout = findViewById(R.id.wefrechner_tipps_layout);
        steuerberechnungLayout = findViewById(R.id.wefrechner_berechnung_layout);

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


        // start wizard for continuation
        if (UserStorage.getInstance().getWefwizardData() != null) {
            // finish() does not end onCreate, so the setup below still runs and the basic data
            // request is still made before the wizard takes over.
            this.finish();

            Intent wizardIntent = new Intent(this, WizardActivity.class);
            wizardIntent.putExtra("wizardType", WizardType.Wef.getName());
            startActivity(wizardIntent);
        }



        // Kept disabled until the basic data callback has set the step size and the maximum.
        bezugSeekBar.setEnabled(false);
        verpfaendungSeekBar.setEnabled(false);

        // basic view setup
        bezugTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position 0 is the bezug view; every other position is treated as the
                // verpfaendung view.
                if (bezugTabLayout.getSelectedTabPosition() == 0) {
                    bezugSeekBar.setVisibility(View.VISIBLE);
                    verpfaendungSeekBar.setVisibility(View.GONE);

                    vorherTitleTextView.setText(R.string.wefrechner_vor_bezug);
                    nachherTitleTextView.setText(R.string.wefrechner_nach_bezug);

                    renteInfoButton.setVisibility(View.VISIBLE);

                    double betrag;
                    double altersguthaben;

                    // Before the first load completes there are no amounts to show yet.
                    if (basicData == null) {
                        // Before the first load completes there are no amounts to show yet.
                        return;
                    }
                    // Same cap as the seekbar listener: the amount shown is at most the rounded
                    // kapitalWef.
                    double max = Math.round(basicData.getKapitalWef());
                    // Example: step 5000 and progress 30 give 155000; with a maximum of 150400 the
                    // label shows 150400 and altersguthaben is reduced by that.
                    if ((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize > max) {
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(max));
                        betrag = max;
                        altersguthaben = basicData.getAltersguthaben() - betrag;

                    } else {
                        betrag = (bezugSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(betrag));
                        altersguthaben = basicData.getAltersguthaben() - betrag;
                    }

                    altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(Math.max(altersguthaben, 0)));

                    // Cached results are shown again because the verpfaendung tab overwrote these
                    // views.
                    if (renteNeu != null)
                        renteNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(renteNeu));
                    else
                        renteNeuTextView.setText("-");

                    if (steuerbelastung != null)
                        steuerbelastungTextView.setText(NumberFormatters.getCurrencyFormatter().format(steuerbelastung));
                    else
                        steuerbelastungTextView.setText("-");

                } else {
                    // The verpfaendung view shows its own seekbar but requests no loads, so the
                    // neu values stay equal to the bisher values and steuerbelastung shows "-".
                    bezugSeekBar.setVisibility(View.GONE);
                    verpfaendungSeekBar.setVisibility(View.VISIBLE);

                    renteInfoButton.setVisibility(View.INVISIBLE);

                    double betrag;

                    // Without basic data the maximum is 0, so the amount label shows 0.
                    double max = basicData != null ? Math.round(basicData.getKapitalWef()) : 0;

                    if ((verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize > max) {
                        betrag = max;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(betrag));

                    } else {
                        betrag = (verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(betrag));
                    }

                    vorherTitleTextView.setText(R.string.wefrechner_vor_verpfaendung);
                    nachherTitleTextView.setText(R.string.wefrechner_nach_verpfaendung);

                    // These values are only changed when basic data exists; otherwise the views
                    // keep their current text.
                    if (basicData != null) {
                        altersguthabenNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
                        renteNeuTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getRenteAlter()));
                        steuerbelastungTextView.setText("-");
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                /* unused */
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                /* unused */
            }
        });

        wefrechnerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the tips; any other tab shows the tax calculation inputs.
                if (wefrechnerTabLayout.getSelectedTabPosition() == 0) {
                    tippsLayout.setVisibility(View.VISIBLE);
                    steuerberechnungLayout.setVisibility(View.GONE);
                } else {
                    tippsLayout.setVisibility(View.GONE);
                    steuerberechnungLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                /* unused */
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                /* unused */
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

        // Jumps to the calculation view; selecting tab 1 also runs the tab listener, which sets
        // the same visibility.
        steuerersparnisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tippsLayout.setVisibility(View.GONE);
                steuerberechnungLayout.setVisibility(View.VISIBLE);
                wefrechnerTabLayout.getTabAt(1).select();
            }
        });

        // Starts the wizard directly when the cached basic data says the e-mail is verified;
        // otherwise reloads basic data with reloadForWizardStart set so the check uses fresh data.
        antragOeffnenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (basicData != null && basicData.isEmailVerified()) {
                    Intent wizardIntent = new Intent(WefrechnerActivity.this, WizardActivity.class);
                    wizardIntent.putExtra("wizardType", WizardType.Wef.getName());
                    // Here the cap is the unrounded kapitalWef, unlike the wizard-start path in
                    // the basic data callback, which rounds it.
                    double betrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, basicData.getKapitalWef());
                    wizardIntent.putExtra("einkaufBetrag", betrag);
                    startActivity(wizardIntent);
                    WefrechnerActivity.this.finish();

                } else {
                    // Must be set before the request, because BasicDataLoader is created with this
                    // flag and onLoadFinished branches on it.
                    reloadForWizardStart = true;

                    LongSparseArray<LoaderCallbacks> callbacks = new LongSparseArray<>();
                    callbacks.put(786678768L, basicDataCallback);
                    DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), WefrechnerActivity.this);
                }
            }
        });

        bezugSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the amount label changes; the loads run once the touch ends, so
            // a drag does not start one request per step.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (basicData != null) {
                    int betrag;
                    double max = Math.round(basicData.getKapitalWef());

                    // Example: step 250, maximum 8000 and progress 32 give 8250, so 8000 is shown
                    // instead.
                    if ((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize > max) {
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(max));
                    } else {
                        betrag = (bezugSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(betrag));
                    }
                } else {
                    // With no basic data the label is cleared, since no step size or maximum
                    // exists yet.
                    einkaufsbetragTextView.setText("");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { /* unused */ }

            // Both calculations are started for the final position, and an analytics event is
            // logged for each finished drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSteuerersparnis();
                updateCalculations();

                AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorSimulation);
            }
        });

        verpfaendungSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The verpfaendung seekbar only updates the amount label with the same cap; it never
            // starts a load.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (basicData != null) {
                    int betrag;
                    double max = Math.round(basicData.getKapitalWef());

                    if ((verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize > max) {
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(max));

                    } else {
                        betrag = (verpfaendungSeekBar.getProgress() + 1) * wefrechnerStepSize;
                        einkaufsbetragTextView.setText(NumberFormatters.getCurrencyFormatter().format(betrag));
                    }
                } else {
                    einkaufsbetragTextView.setText("");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { /* unused */ }

            // Intentionally left without loads: the verpfaendung amount does not feed any
            // calculation.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Stores the switch state for saving, then disables or enables the tax inputs and
        // re-evaluates the tax request, which is blocked while this switch is on.
        ausserhalbSchweizSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                changeDisableState();

                updateSteuerersparnis();
            }
        });

        // Same flow as the abroad switch: while checked, the tax inputs are disabled and
        // updateSteuerersparnis shows "-".
        quellensteuerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());
                changeDisableState();

                updateSteuerersparnis();
            }
        });

        // find out runtime changes in editText
        plzEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* unused */
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* unused */
            }

            // Each edit recolours the field and re-evaluates the tax request, so once the PLZ has
            // four characters, or an arbeitgeber PLZ exists, every further keystroke starts a new
            // steuerbelastung load.
            @Override public void afterTextChanged(Editable editable) {
                changeDisableState();
                updateSteuerersparnis();
            }
        });

        // setup preferences
        if (UserStorage.getInstance().getSaveWefrechnerData()) {

            // An empty string means nothing was saved; onOptionsItemSelected stores "" when the
            // save switch is off.
            String wefrechnerData = UserStorage.getInstance().getWefrechnerData();

            if (!wefrechnerData.isEmpty()) {

                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, Object>>() {}.getType();

                // Gson turns the JSON back into a map of strings and booleans; the map replaces
                // enteredValues entirely, including the values seeded by the field initializer.
                enteredValues = gson.fromJson(wefrechnerData, type);
                // The listeners are already attached, so these setters fire them; with basicData
                // still null, the inputs get disabled and steuerbelastung shows "-".
                plzEditText.setText((String)enteredValues.get("plz"));
                childsButton.setText((String)enteredValues.get("childs"));
                konfessionButton.setText((String)enteredValues.get("konfession"));

                zivilstandButton.setText((String)enteredValues.get("zivilstand"));
                // The casts unbox the stored values, so saved JSON is expected to contain both
                // switch keys; onOptionsItemSelected always writes them when saving.
                ausserhalbSchweizSwitch.setChecked((boolean)enteredValues.get("wohnhaftAusserhalb"));
                quellensteuerSwitch.setChecked((boolean)enteredValues.get("quellensteuerpflichtig"));
                speichernSwitch.setChecked(true);
            }
        }
        else
            speichernSwitch.setChecked(false);

        // update UI
        changeDisableState();


        // retry button
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error view and requests basic data again with the same ID and callback
                // as the initial load.
                errorView.setVisibility(View.GONE);
                LongSparseArray<LoaderCallbacks> callbacks = new LongSparseArray<>();
                callbacks.put(786678768L, basicDataCallback);
                DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), WefrechnerActivity.this);
            }
        });


        // load initial data
        LongSparseArray<LoaderCallbacks> callbacks = new LongSparseArray<>();
        // Initial load; the callback fills the screen and starts both calculations.
        callbacks.put(786678768L, basicDataCallback);
        DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a display event on every resume, not only on first creation.
        AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wefrechner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_close) {

            // The save flag is written first so that the next onCreate and basic data callback
            // know whether to read the stored JSON.
            UserStorage.getInstance().storeSaveWefrechnerData(speichernSwitch.isChecked());
            if (speichernSwitch.isChecked()) {
                // A PLZ shorter than four characters is not saved, so any previously saved PLZ
                // stays in the map.
                if (plzEditText.getText().length() >= 4)
                    enteredValues.put("plz", plzEditText.getText().toString());
                // The switch states are written explicitly so the restore code in onCreate always
                // finds both keys.
                enteredValues.put("wohnhaftAusserhalb", ausserhalbSchweizSwitch.isChecked());
                enteredValues.put("quellensteuerpflichtig", quellensteuerSwitch.isChecked());

                Gson gson = new Gson();
                UserStorage.getInstance().storeWefrechnerData(gson.toJson(enteredValues));

            } else {
                // Clearing the data makes onCreate and the basic data callback fall back to the
                // default inputs next time.
                UserStorage.getInstance().storeWefrechnerData("");
            }

            // Leaves the screen the same way as the back button.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets enabled state and text colour of all four tax inputs and their titles from basicData
     * and the two switches; called after every change that can affect them.
     */
    private void changeDisableState() {

        // The inputs are enabled only when data is loaded and neither the abroad switch nor the
        // withholding-tax switch is on.
        boolean enable = (basicData != null && !ausserhalbSchweizSwitch.isChecked() && !quellensteuerSwitch.isChecked());

        // Disabled inputs are drawn light grey; enabled ones use the theme text colour.
        int disableColor = Color.LTGRAY;
        int normalColor = (enable ? ContextCompat.getColor(WefrechnerActivity.this, R.color.textColor) : disableColor);
        int errorColor = Color.RED;

        plzEditText.setEnabled(enable);
        plzTitle.setEnabled(enable);
        // Example: enabled with the text "80" (two characters) shows red; four or more characters,
        // or a disabled field, use normalColor.
        plzEditText.setTextColor((enable && (plzEditText.getText().length() < 4) ? errorColor : normalColor));

        zivilstandButton.setEnabled(enable);
        zivilstandTitle.setEnabled(enable);
        zivilstandButton.setTextColor(normalColor);

        childsButton.setEnabled(enable);
        childTitle.setEnabled(enable);
        childsButton.setTextColor(normalColor);

        konfessionButton.setEnabled(enable);
        konfessionTitle.setEnabled(enable);
        konfessionButton.setTextColor(normalColor);
    }

    /**
     * Builds postData from the seekbar amount and the tax inputs and starts the steuerbelastung
     * load, or shows "-" when an input is missing or a switch blocks it.
     */
    private void updateSteuerersparnis() {

        // Starts allowed and is cleared by each failed check below; all checks run, none returns
        // early.
        boolean allowed = true;

        // need plz or plz in basic data
        if (plzEditText.getText().length() < 4 && (basicData == null || basicData.getArbeitgeberPlz() == null || basicData.getArbeitgeberPlz().isEmpty()))
            allowed = false;

        // A zivilstand chosen in the popup or restored from storage wins; otherwise the raw value
        // from basic data is used, which is not a display label.
        String zivilstand = "";
        if (enteredValues.get("zivilstand") != null)
            zivilstand = (String)enteredValues.get("zivilstand");

        else if (basicData != null)
            zivilstand = basicData.getZivilstand();

        // wohnhaft a. schweiz or quellensteuerpflichtig?
        if (ausserhalbSchweizSwitch.isChecked() || quellensteuerSwitch.isChecked()) {
            // Either switch blocks the request, matching the disabled inputs from
            // changeDisableState.
            allowed = false;
        }

        // An empty zivilstand blocks the request; this can happen when neither the map nor basic
        // data holds one.
        if (zivilstand == null || zivilstand.isEmpty())
            allowed = false;


        // basicData is also required because the amount and capital come from it.
        if (allowed && basicData != null) {
            // Example: kapitalWef 45300.4 rounds to 45300; step 1000 at progress 45 gives 46000,
            // so the purchase amount sent is 45300.
            double max = Math.round(basicData.getKapitalWef());

            double betrag = Math.min((bezugSeekBar.getProgress() + 1) * wefrechnerStepSize, max);

            // A new WefPostData is built on every call; the partnership set below is 2 for the
            // verheiratet or lebenspartnerschaft label and 1 for every other zivilstand, compared
            // against the labels of the current language.
            postData = new WefPostData();
            postData.setCapital(basicData.getAltersguthaben());
            postData.setAmountPurchase(betrag);
            // The tax year is always the current calendar year.
            postData.setYear(Calendar.getInstance().get(Calendar.YEAR));

            // A PLZ shorter than four characters falls back to the arbeitgeber PLZ, which the
            // allowed check above guarantees is non-empty in that case.
            if (plzEditText.getText().length() >= 4)
                postData.setZip(plzEditText.getText().toString());
            else
                postData.setZip(basicData.getArbeitgeberPlz());

            // set partnership
            if (zivilstand.equals(getString(R.string.verheiratet)) || zivilstand.equals(getString(R.string.lebenspartnerschaft)))
                postData.setPartnership(2);
            else
                postData.setPartnership(1);

            // set childs
            String childs = "0";
            // Without a stored childs label the count is taken from the string "0".
            if (enteredValues.get("childs") != null)
                childs = (String)enteredValues.get("childs");

            // Only the first character of the label is parsed, so the labels from showChildsPopup
            // must begin with a single digit; a label starting with anything else makes
            // Integer.valueOf throw.
            postData.setNumChildren(Integer.valueOf(childs.substring(0, 1)));

            // set denomination
            int konfession = 0; // keine angabe
            // Denomination codes: reformiert 2, katholisch 3, christkatholisch 4, other 1; the
            // no-answer label and any unmatched text keep 0.
            if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_reformiert)))
                konfession = 2;
            else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_katholisch)))
                konfession = 3;
            else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_christkatholisch)))
                konfession = 4;
            else if (enteredValues.get("konfession") != null && enteredValues.get("konfession").equals(getString(R.string.religion_other))) {
                konfession = 1;
            }
            postData.setDenomination(konfession);

            // The spinner replaces the value until steuerbelastungLoaderCallback swaps them back.
            steuerbelastungProgress.setVisibility(View.VISIBLE);
            steuerbelastungTextView.setVisibility(View.INVISIBLE);
            steuerbelastungProgress.animate();

            // Disabled so the amount cannot change while the request runs; the callback re-enables
            // it.
            bezugSeekBar.setEnabled(false);

            // The request uses the same loader ID that the callback destroys when finished.
            LongSparseArray<LoaderCallbacks> callbacks = new LongSparseArray<>();
            callbacks.put(8658697L, steuerbelastungLoaderCallback);
            DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);

            // Returning here keeps the "-" below from overwriting the spinner state.
            return;
        }

        // else
        steuerbelastungTextView.setText("-");
    }

    /**
     * Hides the neu values behind spinners, disables the bezug seekbar and requests the wef data
     * load; wefDataCallback reverses all three when it finishes.
     */
    private void updateCalculations() {
        altersguthabenNeuTextView.setVisibility(View.INVISIBLE);
        altersguthabenProgress.setVisibility(View.VISIBLE);
        altersguthabenProgress.animate();

        renteNeuTextView.setVisibility(View.INVISIBLE);
        renteProgress.setVisibility(View.VISIBLE);
        renteProgress.animate();

        bezugSeekBar.setEnabled(false);

        LongSparseArray<LoaderCallbacks> callbacks = new LongSparseArray<>();
            // Uses the ID that wefDataCallback destroys after each result.
            callbacks.put(1323424L, wefDataCallback);
        DataManager.getInstance().performRequest(callbacks, this.getSupportLoaderManager(), this);
    }

    /**
     * Shows data as a list in a popup anchored below button and hands the tapped item's text to
     * callback, then closes the popup.
     */
    private void showPopup(Button button, List<String> data, ValueSelected callback) {

        // The list sits in a CardView inside a FrameLayout, which becomes the popup content.
        final ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);

        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                data));

        final PopupWindow popupWindow = new PopupWindow(this);

        // Touching outside the popup closes it without calling callback, so the stored value stays
        // unchanged.
        popupWindow.setOutsideTouchable(true);

        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameLayout.setLayoutParams(frameLayoutParams);

        CardView cardLayout = new CardView(this);
        cardLayout.setCardBackgroundColor(Color.LTGRAY);
        cardLayout.setElevation(9);
        cardLayout.addView(listView);
        frameLayout.addView(cardLayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter holds the strings passed in, so the item at position is the
                // displayed label itself.
                String selectedItemText = (String) listView.getAdapter().getItem(position);

                // The callback runs before dismiss, so the button text and enteredValues are
                // updated while the popup is still shown.
                callback.onValueSelected(selectedItemText);

                popupWindow.dismiss();
            }
        });

        listView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The same dimension serves as the card's margin on all four sides and as its padding.
        int sides = (int)this.getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        cardLayoutParams.setMargins(sides, sides, sides, sides);
        cardLayout.setLayoutParams(cardLayoutParams);
        cardLayout.setPadding(sides, sides, sides, sides);

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height follows the list content and the width comes from a fixed dimension resource.
        popupWindow.setWidth((int)this.getResources().getDimension(R.dimen.wefrechner_popup_width));
        popupWindow.setContentView(frameLayout);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // showAsDropDown places the popup below the button.
        popupWindow.showAsDropDown(button);
    }

    /**
     * Offers the five zivilstand labels; the chosen label is stored as is, and
     * updateSteuerersparnis maps verheiratet and lebenspartnerschaft to partnership 2.
     */
    private void showZivilstandPopup() {

        List<String> data = new ArrayList<>();
        data.add(getString(R.string.verheiratet));
        data.add(getString(R.string.geschieden));
        data.add(getString(R.string.ledig));
        data.add(getString(R.string.verwitwet));
        data.add(getString(R.string.lebenspartnerschaft));

        showPopup(zivilstandButton, data, new ValueSelected() {
            @Override
            public void onValueSelected(String selectedValue) {

                zivilstandButton.setText(selectedValue);
                // Storing the label rather than a code means a saved value is matched against the
                // labels of the language in use when the screen is reopened.
                enteredValues.put("zivilstand", selectedValue);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Offers counts 0 to 5; each label must start with its digit because updateSteuerersparnis
     * parses the first character.
     */
    private void showChildsPopup() {

        List<String> data = new ArrayList<>();
        data.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 0));
        // One child uses its own singular label instead of the formatted plural pattern.
        data.add(getString(R.string.wefrechner_child));
        data.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 2));
        data.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 3));
        data.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 4));
        data.add(String.format(Locale.getDefault(), getString(R.string.wefrechner_childs), 5));

        showPopup(childsButton, data, new ValueSelected() {
            @Override
            public void onValueSelected(String selectedValue) {
                childsButton.setText(selectedValue);
                enteredValues.put("childs", selectedValue);
                updateSteuerersparnis();
            }
        });
    }

    /**
     * Offers the no-answer label and four konfession labels, which updateSteuerersparnis maps to
     * denomination codes 0, 2, 3, 4 and 1 in list order.
     */
    private void showKonfessionPopup() {

        List<String> data = new ArrayList<>();
        data.add(getString(R.string.wefrechner_keine_angabe));
        data.add(getString(R.string.religion_reformiert));
        data.add(getString(R.string.religion_katholisch));
        data.add(getString(R.string.religion_christkatholisch));
        data.add(getString(R.string.religion_other));

        showPopup(konfessionButton, data, new ValueSelected() {
            @Override
            public void onValueSelected(String selectedValue) {
                konfessionButton.setText(selectedValue);
                enteredValues.put("konfession", selectedValue);
                updateSteuerersparnis();
            }
        });

    }

    /**
     * Receives the text of the item picked in showPopup; each popup supplies one that updates its
     * button, enteredValues and the tax request.
     */
    private interface ValueSelected {
        void onValueSelected(String value);
    }

    /**
     * Passes the clicked view to InfoAlertDialogFragment, which shows the info dialog in this
     * activity's fragment manager.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }
}
