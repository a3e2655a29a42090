/*
 * Feeds a list with four fixed rows built from one AnlageData: the newest annual return with its
 * index comparison, a line chart of yearly returns, a grid of Vermoegensverwalter logos or names,
 * and the Kennzahlen figures. getView picks the row by position. It inflates that row's layout
 * only when the recycled view lacks the matching holder tag, then fills it from the current data
 * on every call. Performance keys are dd.MM.yyyy date strings sorted newest first with one shared
 * formatter, and the chart takes each key's last four characters as its year. setAnlageData swaps
 * the data that the next bind reads.
 */
package ch.alredex.android.tablet.anlagen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import ch.alredex.android.R;
import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.Performance;
import ch.alredex.android.data.Vermoegensverwalter;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.chartformatter.IntegerChartAxisValueFormatter;
import ch.alredex.android.helper.chartformatter.PercentChartAxisValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The adapter keeps no item objects, so rows are told apart only by their position.
 */
class AnlagenAdapter extends BaseAdapter {
    private final Context context;
    private AnlageData anlageData;

    /**
     * Parses performance keys such as "31.12.2022" for sorting. Both comparators share this one
     * instance, built with the default locale.
     */
    private final SimpleDateFormat simpleDateFormat;

    AnlagenAdapter(Context context, AnlageData anlageData) {
        this.context = context;
        this.anlageData = anlageData;
        this.simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    @Override
    public int getCount() {
        // Always four rows. Positions 0 to 2 have their own layouts, and position 3 falls to the
        // final else branch of getView.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // No backing item objects exist, so neither getItem nor getItemId identifies a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch reuses convertView only when its tag has that branch's holder type. The list
        // may hand over a view inflated for another position, and casting its tag would then fail,
        // so a mismatch inflates a fresh layout.
        if(position == 0) {
            JahresrenditeViewHolder jahresrenditeViewHolder;
            if(convertView == null || !(convertView.getTag() instanceof JahresrenditeViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.anlagen_jahresrendite_list_entry, parent, false);
                jahresrenditeViewHolder = new JahresrenditeViewHolder();
                jahresrenditeViewHolder.perTextView = convertView.findViewById(R.id.anlage_jahresrendite_title);
                jahresrenditeViewHolder.jahresrenditeTextView = convertView.findViewById(R.id.anlage_jahresrendite_text);
                jahresrenditeViewHolder.csPkIndexTextView = convertView.findViewById(R.id.anlage_cs_pk_index);

                convertView.setTag(jahresrenditeViewHolder);
            } else {
                jahresrenditeViewHolder = (JahresrenditeViewHolder) convertView.getTag();
            }

            // The comparator compares t2 against t1, which orders the dates newest first, so index
            // 0 is the latest key. Example: "31.12.2021" and "31.12.2022" sort to 2022 first. A
            // key that fails to parse compares equal to everything, so its place is left to the
            // sort.
            List<String> timeIntervals = new ArrayList<>(anlageData.getPerformances().keySet());
            Collections.sort(timeIntervals, new Comparator<String>() {
                @Override
                public int compare(String t1, String t2) {
                    try {
                        Date d1 = simpleDateFormat.parse(t1);
                        return simpleDateFormat.parse(t2).compareTo(d1);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                        return 0;
                    }
                }
            });

            // With no performance entries all three texts are cleared, which also wipes values
            // left over in a recycled view.
            if(timeIntervals.size() == 0) {
                jahresrenditeViewHolder.perTextView.setText("");
                jahresrenditeViewHolder.jahresrenditeTextView.setText("");
                jahresrenditeViewHolder.csPkIndexTextView.setText("");
            } else {
                jahresrenditeViewHolder.perTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.anlagen_per), timeIntervals.get(0)));
                // getAktuell is read as a percent number and divided by 100 for the percent
                // formatter, e.g. 4.5 becomes 0.045.
                double valuef = anlageData.getPerformances().get(timeIntervals.get(0)).getAktuell()/100.0;

                String prefix = "";
                // Only a strictly positive return gets an explicit plus sign; zero is shown
                // without a sign.
                if(valuef>0) {
                    prefix = "+";
                }

                jahresrenditeViewHolder.jahresrenditeTextView.setText(String.format(Locale.getDefault(), "%1$s%2$s", prefix, NumberFormatters.getDecimalPercentFormatter().format(valuef)));

                // The index value also arrives as a percent number and is divided by 100. It is
                // read from Kennzahlen, not from the newest performance key.
                double csPkIndexSum = anlageData.getKennzahlen().getBvgIndexValue() / 100.0;
                String bvgSource = anlageData.getKennzahlen().getBvgIndexSource();

                // The exact source "Benchmark" is printed as is before the value. Any other source
                // fills the anlagen_cs_pk_index template with every "Bvg" substring removed from
                // it.
                if (bvgSource.equals("Benchmark")) {
                    jahresrenditeViewHolder.csPkIndexTextView.setText(String.format(Locale.getDefault(), "%1$s %2$s", bvgSource, NumberFormatters.getDecimalPercentFormatter().format(csPkIndexSum)));
                } else {
                    jahresrenditeViewHolder.csPkIndexTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.anlagen_cs_pk_index), bvgSource.replace("Bvg", ""), NumberFormatters.getDecimalPercentFormatter().format(csPkIndexSum)));
                }
            }

            return convertView;
        } else if(position == 1) {
            RenditeViewHolder renditeViewHolder;
            if(convertView == null || !(convertView.getTag() instanceof RenditeViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.anlagen_rendite_list_entry, parent, false);
                renditeViewHolder = new RenditeViewHolder();
                renditeViewHolder.lineChart = convertView.findViewById(R.id.anlagen_rendite_line_chart);
                renditeViewHolder.noDataText = convertView.findViewById(R.id.anlagen_rendite_no_data);
                convertView.setTag(renditeViewHolder);

                // Styling runs only right after inflation. A recycled chart keeps its earlier
                // configuration, and only its data is refreshed below.
                configureLineChart(renditeViewHolder.lineChart);
            } else {
                renditeViewHolder = (RenditeViewHolder) convertView.getTag();
            }

            // Runs on every bind, so a recycled chart shows the data of the current AnlageData.
            updateLineChartData(renditeViewHolder.lineChart, renditeViewHolder.noDataText);

            return convertView;
        } else if (position == 2) {
            VermoegensverwalterViewHolder vermoegensverwalterViewHolder;
            if(convertView == null || !(convertView.getTag() instanceof VermoegensverwalterViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.anlagen_vermoegensverwalter_list_entry,
                        parent, false);
                vermoegensverwalterViewHolder = new VermoegensverwalterViewHolder();
                vermoegensverwalterViewHolder.linearLayout = convertView.findViewById(R.id.anlagen_vermoegensverwalter_layout);

                convertView.setTag(vermoegensverwalterViewHolder);
            } else {
                vermoegensverwalterViewHolder = (VermoegensverwalterViewHolder) convertView.getTag();
            }

            // Old rows are cleared first, since a recycled view still holds the children added by
            // the previous bind.
            vermoegensverwalterViewHolder.linearLayout.removeAllViews();

            // A placeholder so the variable is never null. Because logoCounter starts at 0, the
            // loop replaces it with an attached row before the first entry is placed.
            LinearLayout subLinearLayout = new LinearLayout(context);
            vermoegensverwalterViewHolder.linearLayout.removeAllViews();
            // Counts only entries actually placed; empty texts and entries that fail leave it
            // unchanged. It decides both when a new row of three starts and the weight sum of the
            // last row.
            int logoCounter = 0;
            for (Vermoegensverwalter v : anlageData.getVermoegensverwalter()) {
                // Every third placed entry opens a new horizontal row with weight sum 3, into
                // which children of weight 1 are added.
                if (logoCounter % 3 == 0) {
                    subLinearLayout = new LinearLayout(context);
                    subLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    subLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    subLinearLayout.setWeightSum(3);
                    vermoegensverwalterViewHolder.linearLayout.addView(subLinearLayout);
                }

                try {
                    // Logo strings are Base64. When the decoded bytes are not an image,
                    // BitmapFactory returns null and the same bytes are shown as UTF-8 text
                    // instead.
                    byte[] encoded = Base64.decode(v.getLogo(),Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                    if (bitmap == null) { //try to parse text
                        String text = new String(encoded, "UTF-8");

                        // An empty text adds no view and skips the counter increment, so the next
                        // entry takes its slot.
                        if (text.isEmpty())
                            continue;

                        final TextView currentView = (TextView) LayoutInflater.from(context).
                                inflate(R.layout.anlagen_vermoegensverwalter_text_list_entry,
                                        subLinearLayout, false);
                        currentView.setText(text);
                        // Text entries fill the row height and carry the same margins and weight 1
                        // as image entries.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.weight = 1;
                        currentView.setLayoutParams(layoutParams);

                        // The row's height is set to WRAP_CONTENT so the row sizes to its content
                        // while the text view inside asks for MATCH_PARENT height.
                        ViewGroup.LayoutParams layoutParams2 = subLinearLayout.getLayoutParams();
                        layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        subLinearLayout.setLayoutParams(layoutParams2);

                        subLinearLayout.addView(currentView);

                    } else { //parse logo
                        final ImageView currentImageView = (ImageView) LayoutInflater.from(context).
                                inflate(R.layout.anlagen_vermoegensverwalter_image_list_entry,
                                        subLinearLayout, false);
                        currentImageView.setImageBitmap(bitmap);
                        // Images get a fixed height from the vermoegensverwalter_logo_height
                        // dimension. Dimensions are cast to int, which drops any fraction of a
                        // pixel.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_height));
                        layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.weight = 1;
                        currentImageView.setLayoutParams(layoutParams);

                        subLinearLayout.addView(currentImageView);
                    }

                    // Reached only after a view was added to the current row.
                    logoCounter++;

                } catch (NullPointerException nullPointerException) {
                    // A null pointer or encoding failure is logged to Crashlytics and the entry is
                    // skipped without counting, so the remaining entries still render.
                    FirebaseCrashlytics.getInstance().log("Cannot parse Vermoegensverwalter Logo");
                    FirebaseCrashlytics.getInstance().recordException(nullPointerException);
                } catch (UnsupportedEncodingException e) {
                    FirebaseCrashlytics.getInstance().log("Cannot parse Vermoegensverwalter Logo");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // The last row's weight sum matches its entry count, so a short row is not sized as if
            // it had three entries. Example: 5 entries give rows of 3 and 2, and mod 2 sets the
            // second row's sum to 2; 6 entries give mod 0, which is kept at 3. With no entries,
            // the sum goes to the unattached placeholder row.
            int mod = logoCounter % 3;
            if (mod == 0)
                mod = 3;

            subLinearLayout.setWeightSum(mod);

            return convertView;

        } else {
            // Any position other than 0 to 2 lands here; getCount limits that to position 3.
            KennzahlenViewHolder kennzahlenViewHolder;
            if(convertView == null || !(convertView.getTag() instanceof KennzahlenViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.anlagen_kennzahlen_list_entry,
                        parent, false);
                kennzahlenViewHolder = new KennzahlenViewHolder();
                kennzahlenViewHolder.poolTextView = convertView.findViewById(R.id.anlagen_kennzahlen_pool);
                kennzahlenViewHolder.perTextView = convertView.findViewById(R.id.anlagen_kennzahlen_per);
                kennzahlenViewHolder.deckungsgradTextView = convertView.findViewById(R.id.anlagen_kennzahlen_deckungsgrad);
                kennzahlenViewHolder.anlagevolumenTextView = convertView.findViewById(R.id.anlagen_kennzahlen_anlagevolumen);
                kennzahlenViewHolder.verwaltungskostenTextView = convertView.findViewById(R.id.anlagen_kennzahlen_verwaltungskosten);
                kennzahlenViewHolder.schwankungsreservenTextView = convertView.findViewById(R.id.anlagen_kennzahlen_schwankungsreserven);

                convertView.setTag(kennzahlenViewHolder);
            } else {
                kennzahlenViewHolder = (KennzahlenViewHolder) convertView.getTag();
            }

            kennzahlenViewHolder.poolTextView.setText(anlageData.getKennzahlen().getPoolName());
            kennzahlenViewHolder.perTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.anlagen_per), anlageData.getKennzahlen().getStichtag()));
            // Percent figures are divided by 100 for the formatters, as in the first row.
            kennzahlenViewHolder.deckungsgradTextView.setText(NumberFormatters.getPercentFormatter().format(anlageData.getKennzahlen().getDeckungsgrad()/100.0));
            // anlageVolumen is divided by 1,000,000 before integer formatting into the anlagen_chf
            // template, e.g. 250,000,000 is formatted from 250.
            kennzahlenViewHolder.anlagevolumenTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.anlagen_chf), NumberFormatters.getIntegerFormatter().format(anlageData.getKennzahlen().getAnlageVolumen()/1000000.0)));
            kennzahlenViewHolder.verwaltungskostenTextView.setText(NumberFormatters.getDecimalPercentFormatter().format(anlageData.getKennzahlen().getVermoegensverwaltungskosten()/100.0));
            kennzahlenViewHolder.schwankungsreservenTextView.setText(NumberFormatters.getDecimalPercentFormatter().format(anlageData.getKennzahlen().getZielWertschwankungsreserven()/100.0));

            return convertView;
        }
    }

    /**
     * Holders cache the views found in each row layout. The holder type stored as the tag also
     * marks which row layout a recycled view carries.
     */
    private class JahresrenditeViewHolder {
        TextView perTextView;
        TextView jahresrenditeTextView;
        TextView csPkIndexTextView;
    }

    private class RenditeViewHolder {
        LineChart lineChart;
        TextView noDataText;
    }

    private class KennzahlenViewHolder {
        TextView poolTextView;
        TextView perTextView;
        TextView deckungsgradTextView;
        TextView anlagevolumenTextView;
        TextView verwaltungskostenTextView;
        TextView schwankungsreservenTextView;
    }

    private class VermoegensverwalterViewHolder {
        LinearLayout linearLayout;
    }

    /**
     * Sets the chart's look and behaviour once per inflated chart. Dragging, zooming, scaling and
     * tap highlighting are off, the legend and description are hidden, and the right axis draws
     * nothing, so only the left percent axis shows.
     */
    private void configureLineChart(LineChart lineChart) {
        lineChart.setNoDataText(context.getString(R.string.loading_data));
        lineChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.textColor));

        lineChart.setBackgroundColor(Color.TRANSPARENT);

        lineChart.getDescription().setText("");

        lineChart.getLegend().setEnabled(false);

        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);

        lineChart.setDragEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);

        lineChart.setHighlightPerTapEnabled(false);

        lineChart.setExtraLeftOffset(10f);
        lineChart.setExtraRightOffset(10f);
        lineChart.setExtraBottomOffset(10f);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setDrawLabels(true);
        lineChart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        lineChart.getXAxis().setTextSize(12f);
        // X values are years. The integer formatter with granularity 1 keeps labels at whole
        // years, with no fractional steps between them.
        lineChart.getXAxis().setValueFormatter(new IntegerChartAxisValueFormatter());
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setYOffset(10f);

        lineChart.getAxisLeft().setValueFormatter(new PercentChartAxisValueFormatter());
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().setDrawZeroLine(true);
        lineChart.getAxisLeft().setDrawAxisLine(false);
        // Grid lines are black with alpha 51 of 255, about 20 percent opacity.
        lineChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, 51));
        lineChart.getAxisLeft().setGridLineWidth(1f);
        lineChart.getAxisLeft().setTextSize(12f);
        lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.textColor));
        lineChart.getAxisLeft().setXOffset(10f);

        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawLabels(false);
    }

    /**
     * Rebuilds the chart from the performance map. If anlageData is null or has no performances,
     * nothing changes, so the chart and no-data text keep whatever state and visibility they had.
     */
    private void updateLineChartData(LineChart lineChart, TextView noDataText) {
        if(anlageData != null && anlageData.getPerformances().size() > 0) {
            List<Entry> entries = new ArrayList<>();

            // Same newest-first sort as the first row. The entries are re-sorted by x below, so
            // this order does not reach the chart.
            List<String> timeIntervals = new ArrayList<>(anlageData.getPerformances().keySet());
            Collections.sort(timeIntervals, new Comparator<String>() {
                @Override
                public int compare(String t1, String t2) {
                    try {
                        Date d1 = simpleDateFormat.parse(t1);
                        return simpleDateFormat.parse(t2).compareTo(d1);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                        return 0;
                    }
                }
            });

            // The x value is the year taken from the key's last four characters, and y is
            // getAktuell divided by 100. Example: "31.12.2021" becomes x 2021, while keys of the
            // current calendar year add no point.
            for(String timeInterval : timeIntervals) {
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                if(Integer.parseInt(timeInterval.substring(timeInterval.length() - 4, timeInterval.length())) != currentYear) {
                    entries.add(new Entry(Float.valueOf(timeInterval.substring(timeInterval.length() - 4, timeInterval.length())),
                            (float) (anlageData.getPerformances().get(timeInterval).getAktuell() / 100.0)));
                }
            }

            // The chart library expects entries in ascending x order, which EntryXComparator
            // provides.
            Collections.sort(entries, new EntryXComparator());

            // A single point leaves no range to scale to, so the bounds are fixed here, and valuef
            // turns y back into percent. Example: y -0.072 gives -7.2 and floor(-1.44) is -2, so
            // the minimum is -0.10 and the maximum 0. Likewise y 0.034 gives 3.4 and ceil(0.68) is
            // 1, so the maximum is 0.05. A zero value gets bounds of plus and minus 0.03.
            if(entries.size() == 1) {
                float valuef = entries.get(0).getY() * 100;
                if(valuef == 0) {
                    lineChart.getAxisLeft().setAxisMaximum(0.03f);
                    lineChart.getAxisLeft().setAxisMinimum(-0.03f);
                } else if(valuef < 0) {
                    lineChart.getAxisLeft().setAxisMaximum(0f);
                    lineChart.getAxisLeft().setAxisMinimum((float) ((Math.floor(valuef/5) * 5)/100.0));
                } else if(valuef > 0) {
                    lineChart.getAxisLeft().setAxisMaximum((float) ((Math.ceil(valuef/5) * 5)/100.0));
                    lineChart.getAxisLeft().setAxisMinimum(0f);

                }
            } else {
                // More points scale the axis themselves again, also on a reused chart view.
                lineChart.getAxisLeft().resetAxisMaximum();
                lineChart.getAxisLeft().resetAxisMinimum();
            }

            LineDataSet lineDataSet = new LineDataSet(entries, "");
            lineDataSet.setDrawCircles(true);
            lineDataSet.setColor(ContextCompat.getColor(context, R.color.altersChartColor1));
            lineDataSet.setDrawFilled(false);
            lineDataSet.setCircleColor(ContextCompat.getColor(context, R.color.altersChartColor1));
            lineDataSet.setCircleRadius(5f);
            lineDataSet.setCircleColorHole(ContextCompat.getColor(context, R.color.altersChartColor1));
            lineDataSet.setDrawValues(false);

            // No points remain when every key falls in the current year; the no-data text then
            // replaces the chart.
            if(entries.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
                lineChart.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.GONE);
                lineChart.setVisibility(View.VISIBLE);

                LineData lineData = new LineData(lineDataSet);

                lineChart.setData(lineData);
                // Animates only the y direction, over 20 milliseconds, with no x animation.
                lineChart.animateXY(0, 20);
            }
        }
    }

    /**
     * Only replaces the reference and redraws nothing. The caller has to trigger a list refresh,
     * such as notifyDataSetChanged, before visible rows show the new data.
     */
    void setAnlageData(AnlageData anlageData) {
        this.anlageData = anlageData;
    }
}
