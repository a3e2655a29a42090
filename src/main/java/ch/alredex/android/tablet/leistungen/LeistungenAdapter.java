/*
 * Feeds a list with two or three card rows: when interest data is present, an interest-rate line
 * chart comes first, followed by a risk-benefits row and a row naming the user from the basic
 * data. getView inflates a new layout for each position and fills it from the two data objects
 * held in fields. The chart row gets a button whose popup switches between a five- and a ten-year
 * window; the choice rewrites the shared anzahlJahre field and redraws that chart through
 * updateLineChart. setData only swaps the fields and does not notify the list, so rows change only
 * once the list redraws them.
 */
package ch.alredex.android.tablet.leistungen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.chartformatter.IntegerChartAxisValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class LeistungenAdapter extends BaseAdapter {
    /**
     * Number of most recent years plotted per series, either 5 or 10 as chosen in the popup; one
     * value is shared by every chart row this adapter builds.
     */
    private int anzahlJahre = 5;
    private BasicData basicData;
    /**
     * A null value removes the chart row entirely: getCount and the branches in getView both key
     * off it.
     */
    private Zinsdaten zinsdaten;

    private final Context context;
    /**
     * Holds at most one open popup; showYearsPopup dismisses any previous one before building a
     * new one.
     */
    private PopupWindow yearsPopup;

    LeistungenAdapter(Context context, BasicData basicData, Zinsdaten zinsdaten) {
        this.context = context;
        this.basicData = basicData;
        this.zinsdaten = zinsdaten;
    }

    @Override
    public int getCount() {
        // With interest data the rows are chart, risk and name (3); without it only risk and name
        // (2).
        if (zinsdaten == null) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by item objects; getView identifies them by position alone, so the
        // item and its id are placeholders.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled convertView is never reused; each call inflates the layout for its
        // position, because the rows use three different layouts.
        LayoutInflater inflater = LayoutInflater.from(context);
        if (position == 0 && zinsdaten != null) {
            convertView = inflater.inflate(R.layout.leistungen_zins_list_entry, parent, false);

            final LineChart lineChart = convertView.findViewById(R.id.leistungen_zins_line_chart);
            final Button years = convertView.findViewById(R.id.leistungen_zins_jahre);

            initLineChart(lineChart);
            updateLineChart(lineChart);

            years.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showYearsPopup(years, lineChart);
                }
            });
        } else if (position == 1 && zinsdaten != null || position == 0) {
            convertView = inflater.inflate(R.layout.leistungen_risiko_list_entry, parent, false);

            TextView invaliditaet = convertView.findViewById(R.id.leistungen_invaliditaet);
            TextView partnerVorPension = convertView.findViewById(R.id.leistungen_partner_vor);
            TextView partnerNachPension = convertView.findViewById(R.id.leistungen_partner_nach);
            TextView waisenVorPension = convertView.findViewById(R.id.leistungen_waisen_vor);
            TextView waisenNachPension = convertView.findViewById(R.id.leistungen_waisen_nach);

            invaliditaet.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteIV()));
            partnerVorPension.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteEhegatte()));
            partnerNachPension.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteEhegatteNachPensionierung()));
            waisenVorPension.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteWaise()));
            waisenNachPension.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteWaiseNachPensionierung()));
        } else {
            convertView = inflater.inflate(R.layout.leistungen_vorsorgeausweis_list_entry, parent, false);

            TextView name = convertView.findViewById(R.id.leistungen_vorsorgeausweis_name);
            // The format string receives the first name and then the last name, in that order.
            name.setText(String.format(Locale.getDefault(), context.getString(R.string.leistungen_vorsorgeausweis_user),
                    basicData.getVorname(), basicData.getName()));
            name.setTextColor(context.getResources().getColor(R.color.textColor));
        }

        return convertView;
    }

    /**
     * Makes the chart static: dragging, zooming, scaling and tap highlighting are off. The x axis
     * shows integer year labels one step apart, and the left axis shows whole percentages starting
     * at 0. The right axis is hidden, and the loading text is shown until data is set.
     */
    private void initLineChart(LineChart chart) {
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.getDescription().setText("");
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.setDragEnabled(false);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setValueFormatter(new IntegerChartAxisValueFormatter());
        chart.getXAxis().setTextSize(12);
        chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        chart.getXAxis().setYOffset(10);
        chart.getXAxis().setGranularity(1);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        // A DecimalFormat with no fraction digits makes the left axis show labels such as "3 %"
        // rather than "3.25 %".
        chart.getAxisLeft().setValueFormatter(new PercentFormatter(df));
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawLabels(true);
        chart.getAxisLeft().setGridColor(ContextCompat.getColor(context, R.color.dividerColor));
        chart.getAxisLeft().setGridLineWidth(1);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setGranularity(1);
        chart.getAxisLeft().setTextSize(12);
        chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        chart.getAxisLeft().setXOffset(10);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setXEntrySpace(30);
        chart.getLegend().setTextSize(12);
        chart.getLegend().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        chart.getLegend().setFormSize(9);
        chart.setNoDataText(context.getString(R.string.loading_data));
        chart.setNoDataTextColor(ContextCompat.getColor(context, R.color.textColor));
    }

    /**
     * Builds two series, effective rate and BVG rate, each trimmed to the last anzahlJahre years,
     * and replaces the chart data. A null chart is ignored, and missing data simply leaves a
     * series empty.
     */
    private void updateLineChart(LineChart lineChart) {
        if (lineChart != null) {
            List<Entry> lineChartEffective = new ArrayList<>();
            List<Entry> lineChartBVG = new ArrayList<>();
            // The BVG series comes from the nested map under the key "kto.bvg.zins"; if any level
            // is missing, the series stays empty.
            if (zinsdaten != null && zinsdaten.getZinswerteBVG() != null && zinsdaten.getZinswerteBVG().get("kto.bvg.zins") != null) {
                Map<String, Double> bvg = zinsdaten.getZinswerteBVG().get("kto.bvg.zins");
                List<String> jahre = new ArrayList<>(bvg.keySet());
                // Year keys are compared as integers, so "999" sorts before "1000", as it would
                // not in string order. A key that is not a number throws NumberFormatException
                // here.
                Collections.sort(jahre, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(Integer.parseInt(o1)).compareTo(Integer.parseInt(o2));
                    }
                });
                // only the most recent anzahlJahre years
                int start = Math.max(0, jahre.size() - anzahlJahre);
                // Example: 12 years with anzahlJahre 5 gives start 7 and end 7 + min(12, 5) = 12,
                // keeping the last five. With only 3 years, start is 0 and end is 3, so all of
                // them are kept.
                jahre = jahre.subList(start, start + Math.min(jahre.size(), anzahlJahre));
                for (String jahr : jahre) {
                    Double wert = bvg.get(jahr);
                    if (wert != null) {
                        // Rates are stored as fractions and scaled by 100 to match the percent
                        // axis, e.g. 0.0125 becomes 1.25. The year string becomes the x value.
                        lineChartBVG.add(new Entry(Float.parseFloat(jahr), Float.valueOf(String.valueOf(wert * 100))));
                    }
                }
            }
            // The effective-rate series reads a flat year-to-rate map and uses the same sorting
            // and trimming as the BVG series.
            if (zinsdaten != null && zinsdaten.getZinswerteOhneBVG() != null) {
                Map<String, Double> ohneBvg = zinsdaten.getZinswerteOhneBVG();
                List<String> jahre = new ArrayList<>(ohneBvg.keySet());
                Collections.sort(jahre, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(Integer.parseInt(o1)).compareTo(Integer.parseInt(o2));
                    }
                });
                int start = Math.max(0, jahre.size() - anzahlJahre);
                jahre = jahre.subList(start, start + Math.min(jahre.size(), anzahlJahre));
                for (String jahr : jahre) {
                    Double wert = ohneBvg.get(jahr);
                    if (wert != null) {
                        lineChartEffective.add(new Entry(Float.parseFloat(jahr), Float.valueOf(String.valueOf(wert * 100))));
                    }
                }
            }
            int chartColor1 = ContextCompat.getColor(context, R.color.altersChartColor1);
            int chartColor2 = ContextCompat.getColor(context, R.color.altersChartColor2);

            LineDataSet lineDataSet1 = new LineDataSet(lineChartEffective, context.getString(R.string.leistungen_zins_effektiv));
            lineDataSet1.setDrawCircles(true);
            lineDataSet1.setColors(new int[]{chartColor1});
            lineDataSet1.setDrawFilled(false);
            lineDataSet1.setCircleColor(chartColor1);
            lineDataSet1.setCircleRadius(4);
            lineDataSet1.setCircleColorHole(chartColor1);
            LineDataSet lineDataSet2 = new LineDataSet(lineChartBVG, context.getString(R.string.leistungen_bvg_zins));
            lineDataSet2.setDrawCircles(true);
            lineDataSet2.setColors(new int[]{chartColor2});
            lineDataSet2.setDrawFilled(false);
            lineDataSet2.setCircleColor(chartColor2);
            lineDataSet2.setCircleRadius(4);
            lineDataSet2.setCircleColorHole(chartColor2);

            List<ILineDataSet> lineDataSets = new ArrayList<>();
            // Empty series are left out so the legend never lists a line without points; if both
            // are empty, the chart gets data containing no sets.
            if (lineChartEffective.size() > 0) {
                lineDataSets.add(lineDataSet1);
            }
            if (lineChartBVG.size() > 0) {
                lineDataSets.add(lineDataSet2);
            }

            LineData lineData = new LineData(lineDataSets);
            lineData.setDrawValues(false);
            lineChart.setData(lineData);
            // Durations are in milliseconds, so the animation is near-instant and serves to redraw
            // the chart with the new data.
            lineChart.animateXY(0, 2);
        }
    }

    /**
     * Replaces both data objects; passing a null interest object drops the chart row on the next
     * redraw.
     */
    void setData(BasicData data, Zinsdaten zins) {
        this.basicData = data;
        this.zinsdaten = zins;
    }

    /**
     * Builds a fresh dropdown each time, listing the five- and ten-year options under the button.
     * Picking one sets anzahlJahre, relabels the button, redraws the given chart and closes the
     * popup.
     */
    private void showYearsPopup(final Button yearsButton, final LineChart lineChartView) {
        if (yearsPopup != null) {
            yearsPopup.dismiss();
            yearsPopup = null;
        }

        final ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);

        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.leistungen_5jahre));
        items.add(context.getString(R.string.leistungen_10jahre));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        yearsPopup = new PopupWindow(context);
        yearsPopup.setOutsideTouchable(true);
        // The outer frame wraps the card so that the card's margins take effect inside the popup.
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        CardView v = new CardView(context);
        v.setCardBackgroundColor(Color.LTGRAY);
        v.setElevation(9);
        v.addView(listView);
        layout.addView(v);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is matched by its label text; any item other than the five-year label
                // selects ten years.
                if (context.getString(R.string.leistungen_5jahre).equals(listView.getAdapter().getItem(position))) {
                    anzahlJahre = 5;
                    yearsButton.setText(R.string.leistungen_5jahre);
                } else {
                    anzahlJahre = 10;
                    yearsButton.setText(R.string.leistungen_10jahre);
                }
                updateLineChart(lineChartView);
                // The field still refers to this popup, because a later popup can only be created
                // after this one has been replaced.
                yearsPopup.dismiss();
            }
        });

        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int padding = (int) context.getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.setMargins(padding, padding, padding, padding);
        v.setLayoutParams(frameLayoutParams);
        v.setPadding(padding, padding, padding, padding);
        // Height follows the list content, while width comes from a fixed dimension resource.
        yearsPopup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        int width = (int) context.getResources().getDimension(R.dimen.leistungen_years_width);
        yearsPopup.setWidth(width);
        yearsPopup.setContentView(layout);
        yearsPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Anchors the popup directly below the button that opened it.
        yearsPopup.showAsDropDown(yearsButton);
    }
}
