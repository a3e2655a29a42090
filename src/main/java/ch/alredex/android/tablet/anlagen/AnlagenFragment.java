/*
 * Shows investment data in three tab panes: a portfolio allocation pie chart, a risk/return
 * scatter chart and a currency pie chart, plus a list. onCreateView binds the views, sets each
 * chart's fixed look once and starts a load through DataManager with anlageDataCallback under
 * loader id 3534677. When the load finishes, the callback stores the AnlageData in a field that
 * the three update methods read, then rebuilds the charts and feeds the list adapter, or shows an
 * error view whose retry button calls reloadData again. The loader is destroyed after every
 * result, whether it succeeded or failed.
 */
package ch.alredex.android.tablet.anlagen;

import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.Anlagetyp;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Performance;
import ch.alredex.android.data.Risiko;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.chartformatter.PercentValueFormatter;
import ch.alredex.android.loader.AnlageDataLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment, das die Chartdarstellungen der Anlagen anzeigt
 */

public class AnlagenFragment extends Fragment {

    /**
     * Last successfully loaded data, null until the first result arrives; every update method
     * returns without drawing while it is null.
     */
    private AnlageData anlageData;
    private LinearLayout portfolioLayout;
    private LinearLayout risikoRenditeLayout;
    private LinearLayout waehrungenLayout;
    private PieChart portoflioPieChart;
    private PieChart waehrungenPieChart;
    private ScatterChart risikoRenditeChart;
    private LinearLayout portfolioLegendLayout;
    private LinearLayout waehrungenLegendLayout;
    /**
     * Created on the first successful result and reused afterwards; onLoadFinished decides between
     * building it and refreshing it.
     */
    private AnlagenAdapter adapter;
    private ListView listView;
    private TextView anlagenPerTitleTextView;
    private TabLayout tabLayout;

    private LinearLayout errorView;
    private TextView errorLabel;
    /**
     * Parses the date keys of the performance map inside updateScatterChart's comparator, so it
     * must exist before any result is processed.
     */
    private SimpleDateFormat simpleDateFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anlagen, container, false);

        // Built before reloadData starts a load, so the comparator never sees a null formatter.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        tabLayout = view.findViewById(R.id.anlagen_tab_layout);
        portfolioLayout = view.findViewById(R.id.anlagen_portfolio_layout);
        risikoRenditeLayout = view.findViewById(R.id.anlagen_risiko_rendite_layout);
        waehrungenLayout = view.findViewById(R.id.anlagen_waehrungen_layout);

        listView = view.findViewById(R.id.anlagen_list);
        anlagenPerTitleTextView = view.findViewById(R.id.anlagen_per);

        portoflioPieChart = view.findViewById(R.id.anlage_portfolio_pie_chart);
        portfolioLegendLayout = view.findViewById(R.id.anlage_portfolio_legend_layout);
        risikoRenditeChart  = view.findViewById(R.id.anlage_risiko_rendite_scatter_chart);
        waehrungenPieChart = view.findViewById(R.id.anlage_waehrungen_pie_chart);
        waehrungenLegendLayout = view.findViewById(R.id.anlage_waehrungen_legend_layout);

        errorView = view.findViewById(R.id.anlagen_error_view);
        errorLabel = view.findViewById(R.id.anlagen_error_label);
        Button tryAgainButton = view.findViewById(R.id.anlagen_try_again);

        // The charts are configured before the load starts so that each shows the loading text
        // until its data is set.
        configurePortfolioPieChart();
        configureScatterChart();
        configureWaehrungenPieChart();

        // A load is started every time the view is created, not only on first creation.
        reloadData();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the portfolio pane, 1 the risk/return pane, and any other
                // position the currency pane. Only selection changes run this, so the panes shown
                // before the first change are whatever the layout sets.
                if(tabLayout.getSelectedTabPosition() == 0) {
                    portfolioLayout.setVisibility(View.VISIBLE);
                    risikoRenditeLayout.setVisibility(View.GONE);
                    waehrungenLayout.setVisibility(View.GONE);
                } else if(tabLayout.getSelectedTabPosition() == 1) {
                    portfolioLayout.setVisibility(View.GONE);
                    risikoRenditeLayout.setVisibility(View.VISIBLE);
                    waehrungenLayout.setVisibility(View.GONE);
                } else {
                    portfolioLayout.setVisibility(View.GONE);
                    risikoRenditeLayout.setVisibility(View.GONE);
                    waehrungenLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the same request; reloadData hides the error view before loading again.
                reloadData();
            }
        });

        return view;
    }

    public void reloadData() {
        // Without an attached activity there is no loader manager to run the request, so the call
        // does nothing.
        if(getActivity() != null) {
            errorView.setVisibility(View.GONE);

            LongSparseArray<LoaderManager.LoaderCallbacks> callbackLongSparseArray = new LongSparseArray<>();
            // The id maps this callback inside DataManager and must match the id destroyed at the
            // end of onLoadFinished, or finished loaders would stay registered.
            callbackLongSparseArray.put(3534677, anlageDataCallback);
            DataManager.getInstance().performRequest(callbackLongSparseArray,getActivity().getSupportLoaderManager(),getActivity());
        }
    }

    // Lädt die Anlagendaten inkl. der anzuzeigenden Chartdaten
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>> anlageDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<AnlageData>> onCreateLoader(int id, Bundle args) {
            return new AnlageDataLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<AnlageData>> loader, AsyncTaskLoaderResult<AnlageData> result) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            // A non-null result means success; otherwise the result carries the exception handled
            // in the else branch.
            if (result.getResult() != null) {
                anlageData = result.getResult();
                updatePortfolioPieChart();
                updateScatterChart();
                updateWaehrungenChart();

                // The title is filled from the resource pattern anlagen_per with the value of
                // getKennzahlen().getStichtag().
                anlagenPerTitleTextView.setText(String.format(Locale.getDefault(),getString(R.string.anlagen_per),anlageData.getKennzahlen().getStichtag()));

                // A new adapter is built when none exists or the list view has none attached;
                // otherwise the existing adapter gets the new data and is told to redraw. Both
                // branches need isAdded().
                if((adapter == null || listView.getAdapter() == null) && isAdded()) {
                    adapter = new AnlagenAdapter(getActivity(), anlageData);
                    listView.setAdapter(adapter);
                } else if(isAdded() && adapter != null && listView.getAdapter() != null) {
                    adapter.setAnlageData(anlageData);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The error pane appears only when ErrorHandler.handleException returns true;
                // otherwise nothing on screen changes.
                if(ErrorHandler.handleException(getActivity(), result.getException())) {
                    // Error anzeigen
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }

            // Loader entfernen
            getActivity().getSupportLoaderManager().destroyLoader(3534677);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<AnlageData>> loader) {}
    };

    private void configurePortfolioPieChart(){
        portoflioPieChart.setNoDataText(getString(R.string.loading_data));
        portoflioPieChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        portoflioPieChart.setBackgroundColor(Color.TRANSPARENT);
        // A full pie without a center hole; its built-in legend and entry labels are turned off
        // because updatePortfolioPieChart builds its own legend views beside the chart.
        portoflioPieChart.setDrawHoleEnabled(false);

        Description description = portoflioPieChart.getDescription();
        // Setting an empty description text keeps the chart from drawing a description label.
        description.setText("");
        portoflioPieChart.setDrawEntryLabels(false);
        portoflioPieChart.getLegend().setEnabled(false);
    }

    private void configureScatterChart(){
        risikoRenditeChart.setNoDataText(getString(R.string.loading_data));
        risikoRenditeChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        risikoRenditeChart.setBackgroundColor(Color.TRANSPARENT);
        Description description = risikoRenditeChart.getDescription();
        description.setText("");

        risikoRenditeChart.setDrawGridBackground(false);
        risikoRenditeChart.setDrawBorders(false);

        //Interaction with chart (like zooming) is disabled
        risikoRenditeChart.setDragEnabled(false);
        risikoRenditeChart.setPinchZoom(false);
        risikoRenditeChart.setScaleEnabled(false);

        // The 40 extra bottom offset leaves room below the x axis for the legend, which stays
        // enabled here because each data set becomes one legend item.
        risikoRenditeChart.setExtraBottomOffset(40f);
        risikoRenditeChart.getAxisRight().setEnabled(false);
        // Both axes show two decimal places; the right axis is turned off so only the left one
        // carries the y values.
        risikoRenditeChart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(2));
        risikoRenditeChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        risikoRenditeChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(2));

        risikoRenditeChart.getLegend().setEnabled(true);
        risikoRenditeChart.getLegend().setForm(Legend.LegendForm.SQUARE);
        risikoRenditeChart.getLegend().setTextSize(16f);
        risikoRenditeChart.getLegend().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        risikoRenditeChart.getLegend().setFormSize(9f);
        risikoRenditeChart.getLegend().setXEntrySpace(20f);
        risikoRenditeChart.getLegend().setYEntrySpace(10f);
    }

    private void configureWaehrungenPieChart() {
        waehrungenPieChart.setNoDataText(getString(R.string.loading_data));
        waehrungenPieChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        waehrungenPieChart.setBackgroundColor(Color.TRANSPARENT);

        Description description = waehrungenPieChart.getDescription();
        description.setText("");
        waehrungenPieChart.setDrawEntryLabels(false);
        waehrungenPieChart.getLegend().setEnabled(false);
        waehrungenPieChart.setHoleColor(Color.WHITE);
        waehrungenPieChart.setDrawHoleEnabled(true);
        // A donut chart whose white hole covers 65 percent of the radius; as with the portfolio
        // chart, the legend is built as separate views.
        waehrungenPieChart.setHoleRadius(65);
    }

    private void updatePortfolioPieChart() {
        if(anlageData!=null && isAdded()){
            // Old legend rows are removed first; without this, every reload would append a second
            // copy of the legend.
            portfolioLegendLayout.removeAllViews();

            List<PieEntry> values = new ArrayList<>();
            int[] chartColors = getResources().getIntArray(R.array.chartColors);
            int i = 0;
            // Slices and legend rows come from the same loop, so both follow the map's key order
            // and the legend row at index i describes slice i.
            for (String name : anlageData.getAnlagestrategie().keySet()) {
                // Values are divided by 100 to get fractions, e.g. 35.0 becomes 0.35; the legend
                // text below uses the same fraction.
                values.add(new PieEntry((float) (anlageData.getAnlagestrategie().get(name) / 100d), name));

                View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_anlagestrategie_legend_entry,portfolioLegendLayout,false);
                TextView textView = entryView.findViewById(R.id.dashboard_legende_text);
                textView.setText(String.format(Locale.getDefault(),"%s %s",NumberFormatters.getPercentFormatter().format(anlageData.getAnlagestrategie().get(name) / 100d),name));

                View color = entryView.findViewById(R.id.dashboard_legende_color);
                // The swatch takes chartColors[i % length], which matches the color the data set
                // gives slice i, because the chart library cycles its color list by index the same
                // way. With 7 colors, entry 8 uses color 1.
                color.setBackgroundColor(chartColors[i % chartColors.length]);
                i++;
                portfolioLegendLayout.addView(entryView);
            }

            PieDataSet pieDataset = new PieDataSet(values, "");

            pieDataset.setSliceSpace(2f);
            pieDataset.setDrawValues(true);
            pieDataset.setValueTextSize(12f);
            pieDataset.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.buttonTextColor));
            pieDataset.setValueFormatter(new PercentValueFormatter());
            pieDataset.setSelectionShift(0);
            pieDataset.setColors(chartColors);

            PieData pieData = new PieData(pieDataset);
            portoflioPieChart.setData(pieData);
            // Near-zero animation durations make the new data appear at once while still redrawing
            // the chart.
            portoflioPieChart.animateXY(0, 2);
        }
    }

    private void updateScatterChart() {
        if (anlageData != null && isAdded()) {
            int[] chartColors = getResources().getIntArray(R.array.contrastChartColors);
            List<Entry> entries = new ArrayList<>();
            int i = 0;
            // The x range starts at 0 on both sides and only widens, so the axis never starts
            // above 0.
            double minX = 0;
            double maxX = 0;

            Map<String, Performance> performanceMap = anlageData.getPerformances();
            List<String> list = new ArrayList<>(performanceMap.keySet());

            // Neuestes Datum zuerst
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int result = 0;
                    try {
                        // Comparing o2 against o1 sorts descending, so a later day comes before an
                        // earlier one. If either key fails to parse, the pair counts as equal and
                        // the stack trace is printed.
                        result = simpleDateFormat.parse(o2).compareTo(simpleDateFormat.parse(o1));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });

            // Nur das neueste Datum mit Risikowert wird verwendet
            for (String date : list) {
                if (!anlageData.getRisikos().containsKey(date)) {
                    continue;
                }

                entries.add(new Entry((float) (1.0d * anlageData.getRisikos().get(date).getErwartet()),(float) (1.0d * performanceMap.get(date).getErwartet())));
                maxX = anlageData.getRisikos().get(date).getErwartet();
                // minX becomes the point's risk only when it is negative, otherwise 0; e.g. a risk
                // of 8.2 gives maxX 8.2 and minX 0.
                minX = (0 > anlageData.getRisikos().get(date).getErwartet() ? anlageData.getRisikos().get(date).getErwartet() : 0);
                break;
            }

            List<IScatterDataSet> entryList = new ArrayList<>();

            // When no date has a risk value, no strategy data set is added and the range stays 0
            // to 0 until the asset types widen it.
            if (entries.size() > 0) {
                ScatterDataSet scatterDataSet = new ScatterDataSet(entries, getString(R.string.anlagen_stategie));
                scatterDataSet.setScatterShapeSize(24f);
                scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                // The strategy point uses color 0 and a circle; i still starts at 0, so the first
                // asset type also gets color 0 but is drawn as a square.
                scatterDataSet.setColor(chartColors[0]);
                scatterDataSet.setHighlightEnabled(false);
                scatterDataSet.setDrawValues(false);
                scatterDataSet.setForm(Legend.LegendForm.CIRCLE);
                entryList.add(scatterDataSet);
            }

            // Each asset type becomes its own single-point data set so the legend lists every
            // label separately, and each point widens the x range.
            for (Anlagetyp anlagetyp : anlageData.getAnlagetypen()) {
                List<Entry> anlagetypList = new ArrayList<>();
                anlagetypList.add(new Entry((float) (1.0d * anlagetyp.getRisiko()), (float) (anlagetyp.getRendite() * 1d)));

                ScatterDataSet scatterDataSet = new ScatterDataSet(anlagetypList, anlagetyp.getLabel());
                scatterDataSet.setScatterShapeSize(24f);
                scatterDataSet.setScatterShape(ScatterChart.ScatterShape.SQUARE);
                scatterDataSet.setColor(chartColors[i % chartColors.length]);
                scatterDataSet.setHighlightEnabled(false);
                scatterDataSet.setDrawValues(false);
                scatterDataSet.setForm(Legend.LegendForm.SQUARE);
                entryList.add(scatterDataSet);
                i++;

                if (maxX < anlagetyp.getRisiko()) {
                    maxX = anlagetyp.getRisiko();
                }

                if (minX > anlagetyp.getRisiko()) {
                    minX = anlagetyp.getRisiko();
                }
            }

            // With no data sets at all, no data is set and the chart keeps showing its no-data
            // text.
            if (entryList.size() > 0) {
                // The axis is padded by 1 on the right, and by 1 on the left only when a negative
                // risk exists. E.g. risks 8.2, 12.5 and -0.3 give an axis from -1.3 to 13.5.
                risikoRenditeChart.getXAxis().setAxisMaximum((float)maxX + 1);
                risikoRenditeChart.getXAxis().setAxisMinimum(minX < 0 ? (float)(minX - 1) : 0);

                ScatterData scatterData = new ScatterData(entryList);
                risikoRenditeChart.setData(scatterData);
                risikoRenditeChart.animateXY(0, 2);
            }
        }
    }

    private void updateWaehrungenChart() {
        if(anlageData!=null && isAdded()){
            int[] chartColors = getResources().getIntArray(R.array.chartColors);
            // As with the portfolio legend, old rows are cleared so reloads do not stack legend
            // entries.
            waehrungenLegendLayout.removeAllViews();

            List<PieEntry> values = new ArrayList<>();
            int i = 0;
            for (Map.Entry<String,Double> entry : anlageData.getWaehrungen().entrySet()) {
                // Each value is rounded to a whole percent before the division, e.g. 23.6 becomes
                // 24 and then 0.24. Slice and legend text use the same rounded number, so they
                // agree, but the rounded shares need not add up to exactly 100.
                values.add(new PieEntry((float) (Math.round(entry.getValue()) / 100d), entry.getKey()));
                View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_anlagestrategie_legend_entry,waehrungenLegendLayout,false);
                TextView textView = entryView.findViewById(R.id.dashboard_legende_text);
                textView.setText(NumberFormatters.getPercentFormatter().format((Math.round(entry.getValue()) / 100d)) + " " + entry.getKey());

                View color = entryView.findViewById(R.id.dashboard_legende_color);
                // The swatch color follows the same index cycling the data set uses for slices, so
                // legend row i matches slice i.
                color.setBackgroundColor(chartColors[i % chartColors.length]);
                i++;
                waehrungenLegendLayout.addView(entryView);
            }

            PieDataSet pieDataset = new PieDataSet(values,"");
            pieDataset.setSliceSpace(2f);
            pieDataset.setValueTextSize(16f);
            pieDataset.setValueFormatter(new PercentValueFormatter());
            pieDataset.setSelectionShift(0);
            pieDataset.setColors(chartColors);

            PieData pieData = new PieData(pieDataset);
            waehrungenPieChart.setData(pieData);
            waehrungenPieChart.animateXY(0, 2);
        }
    }
}
