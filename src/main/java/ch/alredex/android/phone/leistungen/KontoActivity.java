/*
 * Shows one past year of a pension account's figures at a time, with buttons to step between years
 * and a retry view when loading fails. Creating the screen starts a request through DataManager,
 * and the loader callback fills kontoData and the sorted list of past years, then selects the
 * latest year. updateKontoGui then rebuilds the rows from the shared fields kontoData, years and
 * selectedYear. The year buttons change selectedYear and call updateKontoGui again. So no figures
 * appear until a load has succeeded.
 */
package ch.alredex.android.phone.leistungen;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Konto;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.KontoDataLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds its UI state in fields. These are filled by the loader callback and read by updateKontoGui
 * on the main thread.
 */
public class KontoActivity extends AppCompatActivity {
    private Button previousYearButton;
    private Button nextYearButton;
    private TextView jahrTextView;
    /**
     * Container whose children are all removed and rebuilt on every updateKontoGui call.
     */
    private LinearLayout historischLayout;

    private TextView kontoPeriodeTextView;

    private LinearLayout errorView;
    private TextView errorLabel;

    /**
     * Distinct years earlier than the current calendar year, gathered across all plans and sorted
     * in ascending numeric order. It is replaced on each successful load.
     */
    private List<String> years;
    /**
     * Stays null until a load returns at least one past year. The year buttons do nothing while it
     * is null.
     */
    private String selectedYear;

    /**
     * Outer key is a plan oid, as the lookup with getSelectedPlan().getOid() shows; inner key is
     * the year as a string.
     */
    private Map<String, Map<String, Konto>> kontoData;
    private SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konto);

        // FLAG_SECURE keeps the account figures out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (getSupportActionBar() != null) {
            // Shows the custom action bar layout and the up arrow. The up arrow arrives in
            // onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
            getSupportActionBar().setCustomView(R.layout.actionbar_konto);
        }

        // Formats the period start and end dates as day.month.year, for example 01.01.2023.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        previousYearButton = findViewById(R.id.konto_prev_year_button);
        nextYearButton = findViewById(R.id.konto_next_year_button);

        jahrTextView = findViewById(R.id.konto_year_text);
        historischLayout = findViewById(R.id.konto_historisch_layout);
        kontoPeriodeTextView = findViewById(R.id.konto_periode);

        errorView = findViewById(R.id.konto_error_view);
        errorLabel = findViewById(R.id.konto_error_label);

        Button tryAgainButton = findViewById(R.id.konto_try_again);

        previousYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedYear != null && years.indexOf(selectedYear) > 0) {
                    // Steps to the previous loaded year, so with years [2021, 2023] "2023" becomes
                    // "2021". updateKontoGui only redraws if the selected plan has an entry for
                    // the new year.
                    selectedYear = years.get(years.indexOf(selectedYear) - 1);
                    updateKontoGui();
                    AnalyticsLogger.logEvent(AnalyticsEvent.AccountChangeYear);
                }
            }
        });

        nextYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedYear != null && years.indexOf(selectedYear) < years.size() - 1) {
                    selectedYear = years.get(years.indexOf(selectedYear) + 1);
                    updateKontoGui();
                    AnalyticsLogger.logEvent(AnalyticsEvent.AccountChangeYear);
                }
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });

        // The first load starts here. Both the retry button and onCreate go through the same
        // reloadData path.
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including when the user comes back to an already created screen.
        AnalyticsLogger.logEvent(AnalyticsEvent.AccountDisplay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the action bar up arrow exactly like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadData() {
        // Hides any earlier error before the new request, so the retry view disappears while
        // loading.
        errorView.setVisibility(View.GONE);
        LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbackMap = new LongSparseArray<>();
        // This key must match the id passed to destroyLoader at the end of onLoadFinished.
        loaderCallbackMap.put(6886798L, kontoCallback);
        DataManager.getInstance().performRequest(loaderCallbackMap, getSupportLoaderManager(), this);
    }

    private void updateKontoGui() {
        if (kontoData != null) {
            // The period and the year navigation come from the currently selected plan's entry. If
            // that plan has no entry for selectedYear, the whole method leaves the screen as it
            // was.
            Konto konto = kontoData.get(DataManager.getInstance().getSelectedPlan().getOid()).get(selectedYear);
            if (konto != null) {
                kontoPeriodeTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_periode), simpleDateFormat.format(konto.getPeriodeVonDat()), simpleDateFormat.format(konto.getPeriodeBisDat())));
                jahrTextView.setText(String.valueOf(selectedYear));

                // Enabling follows the position in years. For example, with years [2021, 2022,
                // 2023] and 2023 selected, the index is 2, so previous is enabled and next is
                // disabled.
                previousYearButton.setEnabled(years.indexOf(selectedYear) > 0);
                nextYearButton.setEnabled(years.indexOf(selectedYear) < years.size() - 1);

                // With only one year there is nothing to step to, so both buttons are hidden
                // rather than just disabled.
                if (years.size() == 1) {
                    previousYearButton.setVisibility(View.GONE);
                    nextYearButton.setVisibility(View.GONE);
                } else {
                    previousYearButton.setVisibility(View.VISIBLE);
                    nextYearButton.setVisibility(View.VISIBLE);
                }

                historischLayout.removeAllViews();

                String kapitalAnfangJahr = null;
                String kapitalEinAusbau = null;
                String sparbeitrag = null;
                String zins = null;
                String kapitalEndeJahr = null;

                // Merges the selected year across all plans. Each figure is taken from the first
                // plan, the selected plan first, that has a usable value.
                for (Map<String, Konto> planYearData : kontoData.values()) {
                    if (planYearData.containsKey(selectedYear)) {
                        Konto planKonto = planYearData.get(selectedYear);

                        // Start capital and interest are taken from the first plan with this year
                        // even when they equal "0.00".
                        if (kapitalAnfangJahr == null) {
                            kapitalAnfangJahr = planKonto.getKapitalAnfangJahr();
                        }

                        // The values are strings, and ones equal to "0.00" are skipped. For
                        // example, if plan A has Sparbeitrag "0.00" and plan B has "1200.00", the
                        // row shows "1200.00". If every plan has "0.00", the row is left out.
                        if (kapitalEinAusbau == null && !planKonto.getKapitalEinAusbau().equals("0.00")) {
                            kapitalEinAusbau = planKonto.getKapitalEinAusbau();
                        }

                        if (sparbeitrag == null && !planKonto.getSparbeitrag().equals("0.00")) {
                            sparbeitrag = planKonto.getSparbeitrag();
                        }

                        if (zins == null) {
                            zins = planKonto.getZins();
                        }

                        if (kapitalEndeJahr == null && !planKonto.getKapitalEndeJahr().equals("0.00")) {
                            kapitalEndeJahr = planKonto.getKapitalEndeJahr();
                        }
                    }
                }

                // Counts the rows added so far. A divider goes before every row except the first.
                // For example, if only interest and end capital are present, interest gets no
                // divider and end capital gets one.
                int rowCount = 0;

                if (kapitalAnfangJahr != null) {
                    LinearLayout labelLayout = createLinearLayout();

                    // Weight 1 makes the label take the remaining width, and weight 0 keeps the
                    // value at its own width on the right.
                    TextView kapitalAnfangJahrLabel = createTextView(getString(R.string.konto_kapital_anfang_jahr), R.style.TextMediumBold, Gravity.START | Gravity.CENTER_VERTICAL, 1);
                    TextView kapitalAnfangJahrValue = createTextView(kapitalAnfangJahr, R.style.TextMediumBold, Gravity.END | Gravity.CENTER_VERTICAL, 0);
                    labelLayout.addView(kapitalAnfangJahrLabel);
                    labelLayout.addView(kapitalAnfangJahrValue);

                    historischLayout.addView(labelLayout);

                    rowCount++;
                }

                if (kapitalEinAusbau != null) {
                    if (rowCount > 0) {
                        historischLayout.addView(createDividerView());
                    }

                    LinearLayout labelLayout = createLinearLayout();

                    TextView kapitalEinAusbauLabel = createTextView(getString(R.string.konto_kapital_ein_ausbau), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1);
                    TextView kapitalEinAusbauValue = createTextView(kapitalEinAusbau, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0);
                    labelLayout.addView(kapitalEinAusbauLabel);
                    labelLayout.addView(kapitalEinAusbauValue);

                    historischLayout.addView(labelLayout);

                    rowCount++;
                }

                if (sparbeitrag != null) {
                    if (rowCount > 0) {
                        historischLayout.addView(createDividerView());
                    }

                    LinearLayout labelLayout = createLinearLayout();

                    TextView sparbeitragLabel = createTextView(getString(R.string.konto_sparbeitrag), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1);
                    TextView sparbeitragValue = createTextView(sparbeitrag, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0);
                    labelLayout.addView(sparbeitragLabel);
                    labelLayout.addView(sparbeitragValue);

                    historischLayout.addView(labelLayout);

                    rowCount++;
                }

                if (zins != null) {
                    if (rowCount > 0) {
                        historischLayout.addView(createDividerView());
                    }

                    LinearLayout labelLayout = createLinearLayout();

                    TextView zinsLabel = createTextView(getString(R.string.konto_zins), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1);
                    TextView zinsValue = createTextView(zins, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0);
                    labelLayout.addView(zinsLabel);
                    labelLayout.addView(zinsValue);

                    historischLayout.addView(labelLayout);

                    rowCount++;
                }

                if (kapitalEndeJahr != null) {
                    if (rowCount > 0) {
                        historischLayout.addView(createDividerView());
                    }

                    LinearLayout labelLayout = createLinearLayout();

                    // Start and end capital use the bold style, while the rows in between use the
                    // light style.
                    TextView kapitalEndeJahrLabel = createTextView(getString(R.string.konto_kapital_ende_jahr), R.style.TextMediumBold, Gravity.START | Gravity.CENTER_VERTICAL, 1);
                    TextView kapitalEndeJahrValue = createTextView(kapitalEndeJahr, R.style.TextMediumBold, Gravity.END | Gravity.CENTER_VERTICAL, 0);
                    labelLayout.addView(kapitalEndeJahrLabel);
                    labelLayout.addView(kapitalEndeJahrValue);

                    historischLayout.addView(labelLayout);
                }
            }
        }
    }

    /**
     * Builds one horizontal row spanning the full width, which holds a label and a value.
     */
    private LinearLayout createLinearLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * The given gravity is used both for the text inside the view and for its placement in the
     * row. A positive weight sets the width to 0 so the weight decides the width. Otherwise the
     * view wraps its content.
     */
    private TextView createTextView(String text, int textAppearance, int gravity, int weight) {
        TextView textView = new TextView(this);

        textView.setText(text);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setAllCaps(false);
        textView.setGravity(gravity);
        TextViewCompat.setTextAppearance(textView, textAppearance);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (weight > 0) {
            params.width = 0;
            params.weight = weight;
        }
        params.gravity = gravity;
        // getDimension returns pixels as a float, and the casts cut them to whole pixels. The same
        // margin goes on all four sides.
        params.bottomMargin = (int) getResources().getDimension(R.dimen.konto_grid_margin);
        params.leftMargin = (int) getResources().getDimension(R.dimen.konto_grid_margin);
        params.rightMargin = (int) getResources().getDimension(R.dimen.konto_grid_margin);
        params.topMargin = (int) getResources().getDimension(R.dimen.konto_grid_margin);
        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * Builds a full-width line whose height comes from a dimension shared with the Leistungen
     * grid.
     */
    private View createDividerView() {
        View dividerView = new View(this);
        dividerView.setBackgroundColor(ContextCompat.getColor(this, R.color.dividerColor));
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.leistungen_grid_divider_height)));

        return dividerView;
    }

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> kontoCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> onCreateLoader(int id, Bundle args) {
            // A new KontoDataLoader is created each time, because the loader is destroyed after
            // every result.
            return new KontoDataLoader(KontoActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader, AsyncTaskLoaderResult<Map<String, Map<String, Konto>>> data) {
            // A null result means the load failed, and the exception in the same result object is
            // handed to ErrorHandler.
            if (data.getResult() != null) {
                // Makes the navigation visible again after an earlier error. updateKontoGui may
                // then hide the buttons when only one year exists.
                previousYearButton.setVisibility(View.VISIBLE);
                nextYearButton.setVisibility(View.VISIBLE);
                jahrTextView.setVisibility(View.VISIBLE);

                kontoData = data.getResult();

                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                years = new ArrayList<>();
                for (Map<String, Konto> planYearData : data.getResult().values()) {
                    for (String year : planYearData.keySet()) {
                        // Keeps only years before the current one and drops duplicates that come
                        // from several plans. For example, in 2024 the keys "2021", "2023" and
                        // "2024" give [2021, 2023].
                        if (!years.contains(year) && (Integer.valueOf(year) < currentYear)) {
                            years.add(year);
                        }
                    }
                }

                // Sorts by numeric value instead of string order, so a shorter year string cannot
                // sort wrongly against a longer one.
                Collections.sort(years, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        return Integer.valueOf(s).compareTo(Integer.valueOf(t1));
                    }
                });

                if (years.size() > 0) {
                    // Selects the latest past year, which replaces any year chosen before a
                    // reload. If no past year exists, selectedYear keeps its previous value.
                    selectedYear = years.get(years.size() - 1);
                }

                updateKontoGui();
            } else {
                // The error view only appears when handleException returns true. Otherwise the
                // screen is left as it was.
                if (ErrorHandler.handleException(KontoActivity.this, data.getException())) {
                    previousYearButton.setVisibility(View.GONE);
                    nextYearButton.setVisibility(View.GONE);
                    jahrTextView.setVisibility(View.GONE);

                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(KontoActivity.this));
                }
            }

            // Runs on both success and failure, so no loader with this id stays registered when
            // reloadData runs again.
            getSupportLoaderManager().destroyLoader(6886798);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader) {
        }
    };
}
