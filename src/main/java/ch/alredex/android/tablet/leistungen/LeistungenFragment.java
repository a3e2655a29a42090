/*
 * Shows retirement benefits as a chart of projected capital and as a table of benefits by age,
 * with a seek bar that picks the projection rate. onCreateView binds the views and listeners, then
 * reloadData requests basic data. Its callback sets the seek bar from the saving rate and requests
 * three more loaders: the projection, the development at the seek bar rate, and the rate data for
 * the list. Each result callback stores its value in a field and redraws, and the chart needs both
 * the projection and the development maps. Releasing the seek bar requests only the development
 * again. Seek bar progress / 400.0 is the rate, used both as the loader argument and as the map
 * lookup key.
 */
package ch.alredex.android.tablet.leistungen;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AltersentwicklungLoader;
import ch.alredex.android.loader.AltersentwicklungProjeziertLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.ZinswerteLoader;
import ch.alredex.android.phone.documents.GeneratedDocumentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LeistungenFragment extends Fragment {
    /**
     * Rate data for the list adapter. It is stored only when the adapter is first created, and
     * whether it is set decides which list row opens the pension statement.
     */
    private Zinsdaten zinsdaten;
    /**
     * Basic data from the first loader of the chain. It supplies the saving rate, birth date and
     * current balances used by the chart, the table and the seek bar start value. The other
     * loaders are requested only after it is set.
     */
    private BasicData basicData;

    private SimpleDateFormat simpleDateFormat;
    /**
     * Highest age key of the table for the current rate. updateAltersentwicklungList sets it, and
     * the seek bar label reuses it while the user drags. It is null until the first table is
     * built.
     */
    private Integer oldestYear;
    /**
     * Starts as the creation time. Each table build replaces it with birth date plus oldestYear
     * years, moved to the last day of that month.
     */
    private Date eintrittRente;

    // fields
    private TabLayout tabLayout;
    private LinearLayout altersguthabenLayout;
    private ScrollView diagramScrollView;
    private ScrollView listTab;
    private LineChart lineChart;
    private ListView listView;
    private LeistungenAdapter adapter;
    private LinearLayout leistungenLayout;
    private LinearLayout errorView;
    private TextView errorLabel;

    private ProgressBar progressBar;
    private SeekBar projektionszinsSeekBar;
    private TextView projektionszinsDisclaimerTextView;

    // altersentwicklung
    private TextView meinAltersguthabenTextView;
    private TextView meinAltersguthabenValueTextView;
    private TextView bvgTextView;
    private TextView bvgValueTextView;
    private TextView zinsTextViewPart1;
    private TextView zinsTextViewPart2;
    private TextView zinsTextViewPart3;
    private TextView zinsValueTextView;

    /**
     * Development keyed by rate, then by age in years. The outer key is seek bar progress / 400.0,
     * so a lookup only finds an entry stored under exactly that double, e.g. progress 6 gives
     * 0.015.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
    /**
     * Projection keyed by rate, then by age. The chart reads the series at key 0.0 and the one at
     * the basic data saving rate, and draws only when this map and altersentwicklung are both
     * non-null.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungProjeziert;

    /**
     * Inflates the layout, binds the views, hides the rate controls, registers the listeners and
     * starts the first load through reloadData. configureLineChart runs before any data arrives,
     * so the chart shows the loading text until it is drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_leistungen, container, false);
        // Format for every date shown in labels and rows, e.g. 31.03.2035.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        eintrittRente = new Date();

        tabLayout = view.findViewById(R.id.leistungen_tab_layout);
        diagramScrollView = view.findViewById(R.id.leistungen_scrollview);
        listTab = view.findViewById(R.id.leistungen_altersguthaben_list);
        altersguthabenLayout = view.findViewById(R.id.leistungen_altersguthaben_layout);
        lineChart = view.findViewById(R.id.leistungen_line_chart);
        listView = view.findViewById(R.id.leistungen_listview);

        meinAltersguthabenTextView = view.findViewById(R.id.leistungen_list_mein_altersguthaben);
        meinAltersguthabenValueTextView = view.findViewById(R.id.leistungen_list_mein_altersguthaben_value);
        bvgTextView = view.findViewById(R.id.leistungen_list_bvg);
        bvgValueTextView = view.findViewById(R.id.leistungen_list_bvg_value);

        zinsTextViewPart1 = view.findViewById(R.id.leistungen_list_zins_part1);
        zinsTextViewPart2 = view.findViewById(R.id.leistungen_list_zins_part2);
        zinsTextViewPart3 = view.findViewById(R.id.leistungen_list_zins_part3);
        zinsValueTextView = view.findViewById(R.id.leistungen_list_zins_value);
        leistungenLayout = view.findViewById(R.id.leistungen_layout);
        errorView = view.findViewById(R.id.leistungen_error_view);
        errorLabel = view.findViewById(R.id.leistungen_error_label);

        projektionszinsSeekBar = view.findViewById(R.id.altersruecktritt_projektionszins_seek_bar);
        projektionszinsDisclaimerTextView = view.findViewById(R.id.altersruecktritt_change_projektionszins);

        // Seek bar and disclaimer start hidden. Tapping zinsTextViewPart2 shows or hides both
        // together.
        projektionszinsSeekBar.setVisibility(View.GONE);
        projektionszinsDisclaimerTextView.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.altersruecktritt_projektionszins_loading);

        Button tryAgain = view.findViewById(R.id.leistungen_try_again);

        configureLineChart();

        // listeners
        // tablayout
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position 0 shows the chart and any other position shows the list, so after a
                // selection only one of the two scroll views is visible.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    diagramScrollView.setVisibility(View.VISIBLE);
                    listTab.setVisibility(View.GONE);
                } else {
                    diagramScrollView.setVisibility(View.GONE);
                    listTab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // list item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pension statement row is at index 2 once rate data has been stored and at
                // index 1 otherwise; taps on other rows do nothing. zinsdaten is set only when the
                // adapter is first built, so the index follows that first result.
                if ((zinsdaten != null && position == 2) || (zinsdaten == null && position == 1)) {
                    Intent intent = new Intent(getActivity(), GeneratedDocumentActivity.class);
                    intent.putExtra("name", getString(R.string.leistungen_vorsorgeausweis));
                    intent.putExtra("generatedDocumentURL", DataManager.PK_AUSWEIS_URL);
                    startActivity(intent);
                    AnalyticsLogger.logEvent(AnalyticsEvent.PensionStatementDisplay);
                }
            }
        });

        // zins text view click listener
        zinsTextViewPart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seek bar's visibility decides the toggle, and the disclaimer is set with it,
                // so the two always change together.
                if (projektionszinsSeekBar.getVisibility() == View.GONE) {
                    projektionszinsSeekBar.setVisibility(View.VISIBLE);
                    projektionszinsDisclaimerTextView.setVisibility(View.VISIBLE);
                } else {
                    projektionszinsSeekBar.setVisibility(View.GONE);
                    projektionszinsDisclaimerTextView.setVisibility(View.GONE);
                }
            }
        });

        // projektionszins seek bar listener
        projektionszinsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label text changes. progress / 400.0 gives the rate,
                // e.g. 6 → 0.015. Age and date in the label reuse oldestYear and eintrittRente
                // from the last table build, so they stay unchanged until new data loads.
                zinsTextViewPart1.setText(getString(R.string.leistungen_zins_per_part1));
                zinsTextViewPart2.setText(" (" + NumberFormatters.getDecimalPercentFormatter().format((projektionszinsSeekBar.getProgress() / 400.0)) + ") ");
                zinsTextViewPart3.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_zins_per_part2), oldestYear, simpleDateFormat.format(eintrittRente)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the seek bar is disabled, the table is hidden and its value shows
                // "-" until the development for the new rate arrives. updateAltersentwicklungList
                // re-enables the bar on both of its paths.
                projektionszinsSeekBar.setEnabled(false);
                leistungenLayout.setVisibility(View.GONE);

                zinsValueTextView.setText("-");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate();

                // Only the development loader is requested, under the same id 647463 used in the
                // basic data chain. Its onCreateLoader reads the seek bar, so a loader it creates
                // gets the new rate. The chart's projection and the rate list are not reloaded.
                LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                callbacks.put(647463L, LeistungenFragment.this.altersentwicklungCallback);
                DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
            }
        });

        // try again button
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying runs the whole chain again, starting from basic data.
                reloadData();
            }
        });

        // load data
        reloadData();

        return view;
    }

    /**
     * Requests basic data alone; its callback requests the other three loaders, so nothing else
     * loads when basic data fails. Does nothing while the fragment has no activity.
     */
    public void reloadData() {
        if (getActivity() != null) {
            // Hides an error left by a previous failed attempt before loading again.
            errorView.setVisibility(View.GONE);

            LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
            callbacks.put(484564L, LeistungenFragment.this.basicDataCallback);
            DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    /**
     * konfiguriere Diagramm
     */
    private void configureLineChart() {
        // Sets up the chart once, before data exists: drag, zoom, scaling and tap highlighting are
        // off, and the no-data text doubles as the loading message.
        lineChart.setNoDataText(getString(R.string.loading_data));
        lineChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        lineChart.getDescription().setText("");
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);
        lineChart.setDragEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setExtraBottomOffset(30);

        lineChart.getLegend().setEnabled(true);
        lineChart.getLegend().setTextSize(14f);
        lineChart.getLegend().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        lineChart.getLegend().setXEntrySpace(30F);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        // DefaultAxisValueFormatter(0) prints x values without decimals, so age 65.0 is labelled
        // 65.
        lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(0));
        lineChart.getXAxis().setTextSize(12);
        lineChart.getXAxis().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        lineChart.getAxisLeft().setDrawGridLines(true);
        // Alpha 51 out of 255 draws the grid lines in black at about 20 percent opacity.
        lineChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, 51));
        lineChart.getAxisLeft().setGridLineWidth(1F);
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setTextSize(12);
        lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        // The right axis draws no line, labels or grid, so only the left axis shows values.
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawLabels(false);
    }

    /**
     * aktualisiere Grafik. Diese Methode wird aufgerufen, nachdem die Loader fertig geladen haben
     */
    private void updateLineChart() {
        // The projection and development results can arrive in either order and each callback
        // calls this method, so drawing waits until both maps are set. Otherwise the chart is
        // cleared and shows the loading text from configureLineChart again.
        if (isAdded() && altersentwicklung != null && altersentwicklungProjeziert != null) {
            List<Entry> values1 = new ArrayList<>();
            List<Entry> values2 = new ArrayList<>();

            // First series is the projection at rate 0.0, sorted by ascending age and scaled to
            // thousands. For example, 250000 at age 65 becomes the point (65, 250.0).
            if (altersentwicklungProjeziert != null && altersentwicklungProjeziert.get(0.0) != null) {
                Map<Integer, Altersentwicklung> altersentwicklungYearMap = altersentwicklungProjeziert.get(0.0);
                List<Integer> keySet = new ArrayList<>(altersentwicklungYearMap.keySet());
                Collections.sort(keySet);

                for (Integer year : keySet) {
                    Altersentwicklung altersentwicklung = altersentwicklungYearMap.get(year);
                    values1.add(new Entry(Float.valueOf(year), (float) (altersentwicklung.getKapitalsparalter() / 1000.0)));
                }
            }

            // Second series uses the same conversion for the basic data saving rate. It stays
            // empty when the map has no entry stored under that exact double.
            if (altersentwicklungProjeziert != null && basicData != null && altersentwicklungProjeziert.get(basicData.getKapitalSparZins()) != null) {
                Map<Integer, Altersentwicklung> altersentwicklungYearMap = altersentwicklungProjeziert.get(basicData.getKapitalSparZins());
                List<Integer> keySet = new ArrayList<>(altersentwicklungYearMap.keySet());
                Collections.sort(keySet);

                for (Integer year : keySet) {
                    Altersentwicklung altersentwicklung = altersentwicklungYearMap.get(year);
                    values2.add(new Entry(Float.valueOf(year), (float) (altersentwicklung.getKapitalsparalter() / 1000.0)));
                }
            }

            LineDataSet lineDataset1 = new LineDataSet(values1, getString(R.string.dashboard_altersguthaben_ohne));
            lineDataset1.setDrawCircles(false);
            lineDataset1.setDrawFilled(true);
            lineDataset1.setHighLightColor(Color.TRANSPARENT);
            lineDataset1.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            lineDataset1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            lineDataset1.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));

            // The legend label of the second series includes the saving rate formatted as a
            // percentage.
            String formattedZins = NumberFormatters.getDecimalPercentFormatter().format(basicData.getKapitalSparZins());
            LineDataSet lineDataset2 = new LineDataSet(values2, String.format(Locale.getDefault(), getString(R.string.dashboard_altersguthaben_mit), formattedZins));
            lineDataset2.setDrawCircles(false);
            lineDataset2.setDrawFilled(true);
            lineDataset2.setHighLightColor(Color.TRANSPARENT);
            lineDataset2.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            lineDataset2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            lineDataset2.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));

            List<ILineDataSet> dataSets = new ArrayList<>();

            // Series without points are left out, so the chart shows two, one or no lines, and the
            // legend lists only those added.
            if (values1.size() > 0) {
                dataSets.add(lineDataset1);
            }

            if (values2.size() > 0) {
                dataSets.add(lineDataset2);
            }

            LineData data = new LineData(dataSets);
            data.setDrawValues(false);

            lineChart.setData(data);
            // Animation durations are 0 ms on x and 2 ms on y, so the new data appears almost at
            // once.
            lineChart.animateXY(0, 2);
        } else if (isAdded()) {
            lineChart.clear();
        }
    }

    /**
     * aktualisiere Altersentwicklung Tabelle
     */
    private void updateAltersentwicklungList() {
        // Needs the development map. A null result hides the table and header values, but the
        // progress bar is still hidden and the seek bar enabled, so another rate can be chosen.
        if (altersentwicklung != null && isAdded()) {
            progressBar.setVisibility(View.GONE);
            projektionszinsSeekBar.setEnabled(true);

            altersguthabenLayout.setVisibility(View.VISIBLE);
            leistungenLayout.setVisibility(View.VISIBLE);

            // Header rows show today's date and the current balances from basic data, which do not
            // depend on the chosen rate.
            meinAltersguthabenTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_mein_altersguthaben_per), simpleDateFormat.format(new Date())));
            meinAltersguthabenValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthaben()));
            bvgTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_bvg_per), simpleDateFormat.format(new Date())));
            bvgValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthabenBVG()));

            // Removes the rows of the previous build before new ones are added; without this, each
            // rate change would append a further table.
            leistungenLayout.removeAllViews();

            // Looks up the rate selected on the seek bar. If no entry exists for that exact key,
            // the table stays empty apart from the header values above.
            if (altersentwicklung.get(projektionszinsSeekBar.getProgress() / 400.0) != null) {
                Map<Integer, Altersentwicklung> altersentwicklungMap = altersentwicklung.get(projektionszinsSeekBar.getProgress() / 400.0);
                List<Integer> keySet = new ArrayList<>(altersentwicklungMap.keySet());
                Collections.sort(keySet);
                // Keys are sorted in descending order, so the first key is the highest age and
                // rows run from the oldest age down.
                Collections.reverse(keySet);

                oldestYear = keySet.get(0);

                Calendar cal = Calendar.getInstance();
                // Retirement date is the birth date plus oldestYear years, set to the last day of
                // that month. For example, born 15.03.1970 with age 65 gives 31.03.2035.
                cal.setTime(basicData.getGeburtsDate());
                cal.add(Calendar.YEAR, oldestYear);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                eintrittRente = cal.getTime();

                zinsTextViewPart1.setText(getString(R.string.leistungen_zins_per_part1));
                zinsTextViewPart2.setText(" (" + NumberFormatters.getDecimalPercentFormatter().format((projektionszinsSeekBar.getProgress() / 400.0)) + ") ");
                zinsTextViewPart3.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_zins_per_part2), oldestYear, simpleDateFormat.format(eintrittRente)));
                // The displayed amount is the capital at the highest age for the chosen rate.
                zinsValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(altersentwicklungMap.get(oldestYear).getKapitalsparalter()));

                projektionszinsSeekBar.setEnabled(true);

                // headline
                LinearLayout headlineLayout = new LinearLayout(getActivity());
                headlineLayout.setOrientation(LinearLayout.HORIZONTAL);
                headlineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Column weights 3:1:1:1 match those of the body rows, so the headings line up
                // with the values.
                headlineLayout.addView(createTextView(getString(R.string.leistungen_altersruecktritt), R.style.TextSmall, Gravity.START | Gravity.CENTER_VERTICAL, 3f, true));
                headlineLayout.addView(createTextView(getString(R.string.leistungen_uws), R.style.TextSmall, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));
                headlineLayout.addView(createTextView(getString(R.string.leistungen_rente), R.style.TextSmall, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));
                headlineLayout.addView(createTextView(getString(R.string.leistungen_kapitalbezug), R.style.TextSmall, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));
                leistungenLayout.addView(headlineLayout);

                // divider
                View viewDivider1 = new View(getActivity());
                // Full-width divider whose height comes from leistungen_grid_divider_height.
                viewDivider1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dividerColor));
                viewDivider1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.leistungen_grid_divider_height)));
                leistungenLayout.addView(viewDivider1);

                // body: only ages from 58 whose retirement date is still in the future
                for (Integer year : keySet) {
                    // Each row's date is the birth date plus that age, set to the last day of the
                    // month, the same rule as eintrittRente; the calendar from above is reused.
                    cal.setTime(basicData.getGeburtsDate());
                    cal.add(Calendar.YEAR, year);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

                    // Ages below 58 are skipped, and so are ages whose date is not after the
                    // current moment, so past ages drop out of the table as time passes.
                    if (year < 58) {
                        continue;
                    }

                    if (cal.getTime().after(new Date())) {
                        Altersentwicklung altersentwicklung = altersentwicklungMap.get(year);

                        LinearLayout rowLayout = new LinearLayout(getActivity());
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        rowLayout.addView(createTextView(String.format(Locale.getDefault(), getString(R.string.leistungen_im_alter_value), year, simpleDateFormat.format(cal.getTime())), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 3f, false));
                        // Columns are age with date, uws as a percentage prefixed with "*", then
                        // pension and capital as integers.
                        rowLayout.addView(createTextView(String.format(Locale.getDefault(), "*%s", NumberFormatters.getDecimalPercentFormatter().format(altersentwicklung.getUws())), R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));
                        rowLayout.addView(createTextView(NumberFormatters.getIntegerFormatter().format(altersentwicklung.getRentealter()), R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));
                        rowLayout.addView(createTextView(NumberFormatters.getIntegerFormatter().format(altersentwicklung.getKapitalsparalter()), R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 1f, true));

                        leistungenLayout.addView(rowLayout);
                    }
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            projektionszinsSeekBar.setEnabled(true);
            altersguthabenLayout.setVisibility(View.GONE);
            leistungenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one table cell: a single line truncated with an ellipsis at the end, styled by the
     * given text appearance, with margins from dimension resources on all four sides.
     */
    private TextView createTextView(String text, int textAppearance, int gravity, float weight, boolean allCaps) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setAllCaps(allCaps);
        textView.setGravity(gravity);
        TextViewCompat.setTextAppearance(textView, textAppearance);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width 0 together with a weight lets LinearLayout share the row width by weight rather
        // than by text length, e.g. 3/6 of the width for the first column.
        layoutParams.width = 0;
        layoutParams.weight = weight;

        layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.leistungen_grid_margin_vertical);
        layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.leistungen_grid_margin_horizontal);
        layoutParams.rightMargin = (int)getResources().getDimension(R.dimen.leistungen_grid_margin_horizontal);
        layoutParams.topMargin = (int)getResources().getDimension(R.dimen.leistungen_grid_margin_vertical);

        layoutParams.gravity = gravity;
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    // loader callbacks
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        // First step of the load chain. On success it stores basic data and requests the three
        // dependent loaders; on failure it may show the error view.
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, @Nullable Bundle args) {
            return new BasicDataLoader(getActivity(), false);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {
            // A result can arrive after the fragment is detached; returning early avoids touching
            // views and getActivity() then.
            if (!isAdded()) {
                return;
            }
            // A null result counts as failure. ErrorHandler decides from the exception whether the
            // error view with its retry button is shown.
            if (data.getResult() != null) {
                basicData = data.getResult();

                if (isAdded()) {
                    // Seek bar start position is 400 × saving rate, truncated to int, e.g. 0.015 →
                    // 6. It stays disabled until the development result enables it.
                    projektionszinsSeekBar.setProgress((int) (400.0 * basicData.getKapitalSparZins()));
                    projektionszinsSeekBar.setEnabled(false);
                    projektionszinsDisclaimerTextView.setText(String.format(Locale.getDefault(), getString(R.string.altersruecktritt_change_projektionszins), NumberFormatters.getZinsNumberFormatter().format(basicData.getKapitalSparZins())));

                    // The three loaders are requested together and may finish in any order, which
                    // is why both map callbacks try to draw the chart.
                    LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                    callbacks.put(324235L, LeistungenFragment.this.altersentwicklungProjeziertCallback);
                    callbacks.put(647463L, LeistungenFragment.this.altersentwicklungCallback);
                    callbacks.put(325923L, LeistungenFragment.this.zinsdatenCallback);
                    DataManager.getInstance().performRequest(callbacks,  getActivity().getSupportLoaderManager(), getActivity());
                }
            } else {
                if (ErrorHandler.handleException(getActivity(), data.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }

            // Removes the finished loader from the activity's LoaderManager, under the id it was
            // requested with, on success and on failure alike.
            getActivity().getSupportLoaderManager().destroyLoader(484564);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungProjeziertCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
        // Stores the projection map and redraws the chart; a null result leaves the chart cleared.
        // Then removes its loader under id 324235.
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int id, @Nullable Bundle args) {
            return new AltersentwicklungProjeziertLoader(getActivity());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> data) {
            if (!isAdded()) {
                return;
            }
            altersentwicklungProjeziert = data.getResult();
            updateLineChart();

            getActivity().getSupportLoaderManager().destroyLoader(324235);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int id, @Nullable Bundle args) {
            // The rate is read from the seek bar when the loader is created, so the loader uses
            // the rate selected at request time, e.g. progress 6 → 0.015.
            return new AltersentwicklungLoader(getActivity(), projektionszinsSeekBar.getProgress() / 400.0, false);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> data) {
            if (!isAdded()) {
                return;
            }
            // A null result hides the table and the header values. The chart is drawn here too,
            // as this result may come after the projection.
            altersentwicklung = data.getResult();
            // The table is rebuilt before the chart, and the chart is redrawn here because this
            // result may arrive after the projection.
            updateAltersentwicklungList();
            updateLineChart();

            // Removes this loader under id 647463, the same id the seek bar release requests
            // again.
            getActivity().getSupportLoaderManager().destroyLoader(647463);
         }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>> zinsdatenCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>>() {
        // Supplies rate data to the list. The first result creates the adapter and stores
        // zinsdaten; later results only update the existing adapter and leave zinsdaten as it was.
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<Zinsdaten>> onCreateLoader(int id, @Nullable Bundle args) {
            return new ZinswerteLoader(getActivity());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<Zinsdaten>> loader, AsyncTaskLoaderResult<Zinsdaten> data) {
            if (!isAdded()) {
                return;
            }
            if (adapter != null && listView.getAdapter() != null) {
                // Passes the current basic data along with the new rate data, then refreshes the
                // list.
                adapter.setData(basicData, data.getResult());
                adapter.notifyDataSetChanged();
            } else {
                zinsdaten = data.getResult();

                if (getActivity() != null) {
                    adapter = new LeistungenAdapter(getActivity(), basicData, data.getResult());
                    listView.setAdapter(adapter);
                }
            }

            // Removes the finished rate data loader under id 325923, whichever branch ran.
            getActivity().getSupportLoaderManager().destroyLoader(325923);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<Zinsdaten>> loader) {

        }
    };
}
