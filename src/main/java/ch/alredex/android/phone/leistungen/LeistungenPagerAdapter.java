/*
 * Builds the two pages of a ViewPager. Page 0 holds a line chart of the altersentwicklung values
 * and page 1 holds a line chart of the Zinsdaten rates. The setters only store the data. Each
 * chart is styled by its init method and filled by its update method, and it is filled when its
 * page is created. The public update methods can be called again with a chart to redraw it from
 * the current fields. A button on each page asks the PageChangeDelegate to move to the other page.
 */
package ch.alredex.android.phone.leistungen;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.chartformatter.IntegerChartAxisValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A {@code PagerAdapter} implementation with all the pages in the leistungen UI.
 *
 * The single "pages" are instantiated as views by this adapter.
 */
class LeistungenPagerAdapter extends PagerAdapter {
    /**
     * Used to inflate the page layouts and to resolve every color and string the charts use.
     */
    private final Context context;
    /**
     * May be null; both click listeners check for null before calling it.
     */
    private final PageChangeDelegate delegate;
    /**
     * The outer key is an interest rate and the inner key is the integer x value. The chart reads
     * the outer keys 0d and basicData.getKapitalSparZins(), and it looks them up with
     * Double.equals, so the rate must match the map key exactly; -0.0, for example, would not
     * match 0d.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
    private BasicData basicData;
    private Zinsdaten zinsdaten;
    /**
     * The number of most recent years plotted per rate series. No method here changes it, so the
     * zins chart shows at most 10 points per line.
     */
    private int zinsentwicklungAnzahlJahre = 10;

    public LeistungenPagerAdapter(Context context, PageChangeDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        // Must stay in step with instantiateItem, which builds views only for positions 0 and 1.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (position == 0) {
            // attachToRoot is false so that the page view itself is returned rather than the
            // container. The page is added to the container explicitly before it is returned.
            View view = LayoutInflater.from(context).inflate(R.layout.altersguthaben_list_entry, container, false);
            // Init the altersguthaben chart
            LineChart altersguthabenChart = view.findViewById(R.id.altersguthaben_chart);
            // The string tag lets the chart be found in the pager's view tree later, so that it
            // can be passed back to the update method after new data arrives.
            altersguthabenChart.setTag("ALTERSGUTHABEN_CHART");
            // Styling comes first, including the no-data text. The update that follows either
            // plots the current data or clears the chart, so the chart shows the loading text
            // until data arrives.
            initAltersentwicklungChart(altersguthabenChart);
            updateAltersentwicklungChart(altersguthabenChart);

            ImageButton nextButton = view.findViewById(R.id.altersguthaben_next_page);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.nextPage();
                    }
                }
            });

            container.addView(view);
            return view;
        } else if (position == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.leistungen_phone_zins_list_entry, container, false);
            LineChart zinsentwicklungChart = view.findViewById(R.id.leistungen_zins_line_chart);
            // A tag distinct from page 0's, so the two charts can be told apart when they are
            // looked up.
            zinsentwicklungChart.setTag("ZINS_CHART");
            initZinsChart(zinsentwicklungChart);
            updateZinsChart(zinsentwicklungChart);

            ImageButton prevButton = view.findViewById(R.id.zins_previous_page);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.previousPage();
                    }
                }
            });

            container.addView(view);
            return view;
        }


        // Not reached while getCount returns 2. PagerAdapter's default implementation throws
        // UnsupportedOperationException.
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    /**
     * Stores the data only and redraws nothing. A visible chart keeps its old data until
     * updateAltersentwicklungChart is called on it.
     */
    public void setAltersentwicklung(Map<Double, Map<Integer, Altersentwicklung>> altersEntwicklung) {
        this.altersentwicklung = altersEntwicklung;
    }

    public void setZinsdaten(Zinsdaten zinsdaten) {
        this.zinsdaten = zinsdaten;
    }

    public void setBasicData(BasicData basicData) {
        this.basicData = basicData;
    }

    private void initZinsChart(LineChart zinsChart) {
        // General stuff
        zinsChart.setBackgroundColor(Color.TRANSPARENT);
        // An empty text hides the chart's default description label.
        zinsChart.getDescription().setText("");
        zinsChart.setDrawGridBackground(false);
        zinsChart.setDrawBorders(false);
        zinsChart.setDragEnabled(false);
        zinsChart.setPinchZoom(false);
        zinsChart.setScaleEnabled(false);
        zinsChart.setHighlightPerTapEnabled(false);

        // X-Axis
        zinsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        zinsChart.getXAxis().setDrawGridLines(false);
        zinsChart.getXAxis().setValueFormatter(new IntegerChartAxisValueFormatter());
        zinsChart.getXAxis().setTextSize(12f);
        zinsChart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        zinsChart.getXAxis().setYOffset(10);
        // The integer formatter and a granularity of 1 keep the x labels at whole years, so no
        // repeated year labels appear between points.
        zinsChart.getXAxis().setGranularity(1);

        // Y-Axis
        DecimalFormat df = new DecimalFormat();
        // Values arrive already multiplied by 100, so this formatter only appends the percent
        // sign. With no fraction digits, a rate of 0.035 plots as 3.5 and is labelled about 4 %.
        df.setMaximumFractionDigits(0);
        zinsChart.getAxisLeft().setValueFormatter(new PercentFormatter(df));
        zinsChart.getAxisLeft().setDrawGridLines(true);
        zinsChart.getAxisLeft().setDrawAxisLine(false);
        zinsChart.getAxisLeft().setDrawLabels(true);
        // White grid lines at alpha 204 out of 255.
        zinsChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.WHITE, 204)); // 0.8 * 255
        zinsChart.getAxisLeft().setGridLineWidth(1f);
        // Pins the y axis at zero so small rates are not drawn from a shifted baseline.
        zinsChart.getAxisLeft().setAxisMinimum(0f);
        zinsChart.getAxisLeft().setGranularity(1f);
        zinsChart.getAxisLeft().setTextSize(12f);
        zinsChart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        zinsChart.getAxisLeft().setXOffset(10f);

        // Y Axis Right
        zinsChart.getAxisRight().setDrawGridLines(false);
        zinsChart.getAxisRight().setDrawLabels(false);
        zinsChart.getAxisRight().setDrawAxisLine(false);

        // Legend
        zinsChart.getLegend().setEnabled(true);
        zinsChart.getLegend().setXEntrySpace(30);
        zinsChart.getLegend().setTextSize(12f);
        zinsChart.getLegend().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        zinsChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        zinsChart.getLegend().setFormSize(9);

        // Initialize the chart "empty"
        zinsChart.setNoDataText(context.getString(R.string.loading_data));
        zinsChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.textColor));
    }

    /**
     * Safe to call with null, for example when the tagged chart is not currently instantiated. It
     * builds up to two series, each holding the last zinsentwicklungAnzahlJahre years, and
     * replaces the chart's data.
     */
    public void updateZinsChart(LineChart chart) {
        if (chart == null)
            return;

        List<Entry> effektiveZinsen = new ArrayList<>();
        List<Entry> bvgZinsen       = new ArrayList<>();

        // The BVG series comes from the inner map stored under the key "kto.bvg.zins". Its keys
        // are year strings and its values are fractional rates.
        if (zinsdaten != null && zinsdaten.getZinswerteBVG() != null && zinsdaten.getZinswerteBVG().get("kto.bvg.zins") != null) {
            Map<String, Double> zinswerteBVG = zinsdaten.getZinswerteBVG().get("kto.bvg.zins");
            List<String> keys = new ArrayList<>(zinswerteBVG.keySet());
            // Sort ascending by year
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.valueOf(Integer.parseInt(lhs)).compareTo(Integer.parseInt(rhs));
                }
            });

            // These two indexes take the newest years. With 14 keys and 10 years: fromIndex = 4
            // and toIndex = 4 + 10 = 14, so indexes 4 to 13. With 6 keys: 0 and 6, so all of them.
            // With no keys: 0 and 0, so an empty list.
            int fromIndex = Math.max(0, keys.size() - this.zinsentwicklungAnzahlJahre);
            int toIndex = fromIndex + Math.min(keys.size(), zinsentwicklungAnzahlJahre);
            keys = keys.subList(fromIndex, toIndex);

            for (String key : keys) {
                Double value = zinswerteBVG.get(key);

                if (value != null) {
                    // The x value is the year. The rate becomes a percentage by passing through
                    // its string form, so 0.0125 becomes 1.25. Null values are skipped, which
                    // leaves a gap in the years.
                    bvgZinsen.add(new Entry(Float.parseFloat(key), Float.valueOf(String.valueOf(value * 100)).floatValue()));
                }
            }
        }

        // The effective-rate series is read from a flat year-to-rate map and is sorted, trimmed
        // and scaled in the same way as the BVG series.
        if (zinsdaten != null && zinsdaten.getZinswerteOhneBVG() != null) {
            Map<String, Double> zinswerteOhneBVG = zinsdaten.getZinswerteOhneBVG();
            List<String>        keys             = new ArrayList<>(zinswerteOhneBVG.keySet());

            // Sort ascending by year
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.valueOf(Integer.parseInt(lhs)).compareTo(Integer.parseInt(rhs));
                }
            });

            int fromIndex = Math.max(0, keys.size() - this.zinsentwicklungAnzahlJahre);
            int toIndex   = fromIndex + Math.min(keys.size(), zinsentwicklungAnzahlJahre);

            keys = keys.subList(fromIndex, toIndex);
            for (String key : keys) {
                Double value = zinswerteOhneBVG.get(key);
                if (value != null) {
                    effektiveZinsen.add(new Entry(Float.parseFloat(key),
                            Float.valueOf(String.valueOf(value * 100)).floatValue()));
                }
            }
        }

        int zinsErtraegeColor = ContextCompat.getColor(context, R.color.altersChartColor1);
        int bvgColor          = ContextCompat.getColor(context, R.color.altersChartColor2);

        LineDataSet zinsErtraege = new LineDataSet(effektiveZinsen, context.getString(R.string.leistungen_zins_effektiv));
        zinsErtraege.setDrawCircles(true);
        zinsErtraege.setColors(new int[]{zinsErtraegeColor});
        zinsErtraege.setDrawFilled(false);
        zinsErtraege.setCircleColor(zinsErtraegeColor);
        zinsErtraege.setCircleRadius(4);
        zinsErtraege.setCircleColorHole(zinsErtraegeColor);

        LineDataSet bvgErtraege = new LineDataSet(bvgZinsen, context.getString(R.string.leistungen_bvg_zins));
        bvgErtraege.setDrawCircles(true);
        bvgErtraege.setColors(new int[]{bvgColor});
        bvgErtraege.setDrawFilled(false);
        bvgErtraege.setCircleColor(bvgColor);
        bvgErtraege.setCircleRadius(4);
        bvgErtraege.setCircleColorHole(bvgColor);

        List<ILineDataSet> dataSets = new ArrayList<>();
        // Empty series are left out so that they get no legend entry. If both are empty, the chart
        // gets a LineData with no sets.
        if (effektiveZinsen.size() > 0) {
            dataSets.add(zinsErtraege);
        }
        if (bvgZinsen.size() > 0) {
            dataSets.add(bvgErtraege);
        }

        LineData data = new LineData(dataSets);
        data.setDrawValues(false);

        chart.setData(data);
        // Durations are in milliseconds: no x animation and a 2 ms y animation, so new data
        // appears almost at once.
        chart.animateXY(0, 2);
    }

    private void initAltersentwicklungChart(LineChart chart) {
        // Initialize the chart "empty"
        chart.setNoDataText(context.getString(R.string.loading_data));
        chart.setNoDataTextColor(ContextCompat.getColor(context, R.color.textColor));

        // General stuff
        chart.getDescription().setText("");
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.setDragEnabled(false);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        // Extra room below the plot for the word-wrapping legend configured next.
        chart.setExtraBottomOffset(25f);

        // Legend
        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextSize(14f);
        chart.getLegend().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        chart.getLegend().setXEntrySpace(30);
        chart.getLegend().setWordWrapEnabled(true);

        // X-Axis
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        // Zero decimal places, so x values are labelled as whole numbers.
        chart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(0));
        chart.getXAxis().setTextSize(12f);
        chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.textColor));

        // Y Axis
        chart.getAxisLeft().setDrawGridLines(true);
        // Black grid lines at alpha 51 out of 255.
        chart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, 51)); // 0.2 * 255
        chart.getAxisLeft().setGridLineWidth(1f);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setTextSize(12f);
        chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.textColor));

        // Y Axis Right
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawLabels(false);
    }

    /**
     * Unlike updateZinsChart, this method needs a non-null chart. If altersentwicklung is null,
     * the chart is cleared and falls back to the loading text.
     */
    public void updateAltersentwicklungChart(LineChart chart) {
        if (altersentwicklung != null) {
            List<Entry> ohneZinsen = new ArrayList<>();
            List<Entry> mitZinsen  = new ArrayList<>();

            // Daten ohne Zins
            if (altersentwicklung != null && altersentwicklung.get(0d) != null) {
                Map<Integer, Altersentwicklung> daten = altersentwicklung.get(0d);

                List<Integer> sortedKeys = new ArrayList<>();
                for (Integer key : daten.keySet()) {
                    sortedKeys.add(key);
                }

                // Integer keys sort numerically, which gives the line its left-to-right x order.
                Collections.sort(sortedKeys);

                for (Integer key : sortedKeys) {
                    Altersentwicklung data = daten.get(key);

                    // In Tausendfranken
                    double value  = data.getKapitalsparalter();
                    // Converts the value to thousands, so 125000 is plotted as 125.
                    double tausendFranken = value / 1000f;

                    Entry entry = new Entry(Float.valueOf(key), (float) tausendFranken);
                    ohneZinsen.add(entry);
                }
            }

            // Daten mit Zins
            if (altersentwicklung != null && basicData != null && altersentwicklung.get(basicData.getKapitalSparZins()) != null) {
                Map<Integer, Altersentwicklung> daten = altersentwicklung.get(basicData.getKapitalSparZins());

                List<Integer> sortedKeys = new ArrayList<>();
                for (Integer key : daten.keySet()) {
                    sortedKeys.add(key);
                }

                Collections.sort(sortedKeys);

                for (Integer key : sortedKeys) {
                    Altersentwicklung data = daten.get(key);

                    // In Tausendfranken
                    double value  = data.getKapitalsparalter();
                    double tausendFranken = value / 1000f;

                    Entry entry = new Entry(Float.valueOf(key), (float) tausendFranken);
                    mitZinsen.add(entry);
                }
            }

            LineDataSet ohneZinsenSet = new LineDataSet(ohneZinsen, context.getString(R.string.dashboard_altersguthaben_ohne));
            ohneZinsenSet.setDrawCircles(false);
            ohneZinsenSet.setDrawFilled(true);
            ohneZinsenSet.setHighLightColor(Color.TRANSPARENT);
            ohneZinsenSet.setFillColor(ContextCompat.getColor(context, R.color.altersChartColor1));
            ohneZinsenSet.setCircleColor(ContextCompat.getColor(context, R.color.altersChartColor1));
            ohneZinsenSet.setColor(ContextCompat.getColor(context, R.color.altersChartColor1));

            // basicData is read here whenever altersentwicklung is set, so setBasicData must be
            // called first. A rate of 0.01 gives the label value "1.0%".
            String value = String.valueOf(basicData.getKapitalSparZins() * 100) + "%";
            LineDataSet mitZinsenSet = new LineDataSet(mitZinsen,
                    String.format(Locale.getDefault(), context.getString(R.string.dashboard_altersguthaben_mit), value));
            mitZinsenSet.setDrawCircles(false);
            mitZinsenSet.setDrawFilled(true);
            mitZinsenSet.setHighLightColor(Color.TRANSPARENT);
            mitZinsenSet.setFillColor(ContextCompat.getColor(context, R.color.altersChartColor2));
            mitZinsenSet.setCircleColor(ContextCompat.getColor(context, R.color.altersChartColor2));
            mitZinsenSet.setColor(ContextCompat.getColor(context, R.color.altersChartColor2));

            List<ILineDataSet> dataSets = new ArrayList<>();
            // Only non-empty series are added, which keeps their colors and legend entries tied to
            // the data that exists.
            if (ohneZinsen.size() > 0) {
                dataSets.add(ohneZinsenSet);
            }
            if (mitZinsen.size() > 0) {
                dataSets.add(mitZinsenSet);
            }

            LineData data = new LineData(dataSets);
            data.setDrawValues(false);

            chart.setData(data);
            chart.animateXY(0, 2);
        } else {
            // clear removes the data and redraws, so the no-data text set in
            // initAltersentwicklungChart is shown again.
            chart.clear();
        }
    }

    /**
     * Implemented by the owner of the pager. The page buttons call it to move between positions 0
     * and 1.
     */
    interface PageChangeDelegate {
        void nextPage();
        void previousPage();
    }
}
