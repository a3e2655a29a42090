/*
 * Supplies the four fixed pages of a ViewPager that show one set of investment data: a portfolio
 * pie chart, a currency donut chart, a risk/return scatter chart and a yearly return line chart.
 * For a position, instantiateItem inflates that page's layout and tags its chart and text views
 * with fixed strings. It then styles the chart through a configure method and fills it from the
 * shared anlageData field through the matching update method. While anlageData is null, the update
 * methods leave the charts empty, so the charts show the loading text. setAnlageData only stores
 * the data, so charts that already exist change only when their update method is called again. The
 * arrow buttons forward to an optional PageChangeDelegate.
 */
package ch.alredex.android.phone.anlagen;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;

import ch.alredex.android.R;
import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.Anlagetyp;
import ch.alredex.android.data.Performance;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.chartformatter.DecimalNumberChartAxisValueFormatter;
import ch.alredex.android.helper.chartformatter.IntegerChartAxisValueFormatter;
import ch.alredex.android.helper.chartformatter.PercentChartAxisValueFormatter;
import ch.alredex.android.helper.chartformatter.PercentValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stellt alle View-Pager für die Anlagenübersicht zur Verfügung.
 */
class AnlagenPagerAdapter extends PagerAdapter
{

	// --------------------------------------------------------- Variables Private

	private final Context				context;
	/**
	 * Null until setAnlageData is called; every update method checks for null first and then
	 * leaves its chart untouched.
	 */
	private AnlageData					anlageData;
	/**
	 * May be null; every click handler checks it before forwarding the page change.
	 */
	private final PageChangeDelegate	delegate;
	/**
	 * Parses performance map keys of the form dd.MM.yyyy so that both sorting comparators can
	 * order them by date.
	 */
	private final SimpleDateFormat simpleDateFormat;

	// ----------------------------------------------------------- Constructors

	AnlagenPagerAdapter( Context context, PageChangeDelegate delegate )
	{
		this.context = context;
		this.delegate = delegate;
		this.simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	}

	// --------------------------------------- Implemented PagerAdapter methods

	@Override
	public int getCount()
	{
		// The page count does not depend on the data: 0 is portfolio, 1 is currencies, 2 is
		// risk/return, and every other position builds the yearly return page.
		return 4;
	}

	@Override
	public boolean isViewFromObject( View view, Object item )
	{
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return view == item;
	}

	@Override
	public Object instantiateItem( ViewGroup container, int position )
	{
		// Each branch inflates without attaching, adds the view to the container itself and
		// returns it, as PagerAdapter expects from instantiateItem.
		if(position == 0) {
			View portfolioView = LayoutInflater.from(this.context).inflate(R.layout.anlagen_phone_portfolio_list_entry, container, false);
			PieChart portfolioPieChart = portfolioView.findViewById(R.id.anlage_portfolio_pie_chart);
			TextView portfolioTitle = portfolioView.findViewById(R.id.anlage_portfolio_title);
			portfolioPieChart.setTag("PORTFOLIO_CHART");
			portfolioTitle.setTag("PORTFOLIO_TITLE");
			if(this.anlageData != null) {
				// The title puts the Stichtag from the Kennzahlen into the string resource, so
				// getKennzahlen is expected to be non-null whenever anlageData is set.
				portfolioTitle.setText(String.format(Locale.getDefault(),
						this.context.getString(R.string.anlagen_portfolio_per),
						this.anlageData.getKennzahlen().getStichtag()));
			} else {
				portfolioTitle.setText("");
			}
			// Styling runs before the data is set, so the no-data text and the legend settings are
			// already in place when the chart first draws.
			this.configurePortfolioPieChart(portfolioPieChart);
			this.updatePortfolioPieChart(portfolioPieChart);
			ImageButton nextPageButton = portfolioView.findViewById(R.id.anlage_portfolio_next_page);
			// The first page has only a next button, the last page has only a previous button, and
			// the middle pages have both.
			nextPageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.nextPage();
					}
				}
			});
			container.addView(portfolioView);
			return portfolioView;
		} else if(position == 1) {
			// Same pattern as page 0, using the currency layout, tags and chart methods.
			View wahrungenView = LayoutInflater.from(this.context).inflate(R.layout.anlagen_phone_waehrungen_list_entry, container, false);
			PieChart waehrungenPieChart = wahrungenView.findViewById(R.id.anlage_waehrungen_pie_chart);
			TextView waehrungenTitle = wahrungenView.findViewById(R.id.anlage_waehrungen_title);
			waehrungenPieChart.setTag("WAEHRUNGEN_CHART");
			waehrungenTitle.setTag("WAEHRUNGEN_TITLE");
			if(this.anlageData != null) {
				waehrungenTitle.setText(String.format(Locale.getDefault(),
						this.context.getString(R.string.anlagen_waehrungen_per),
						this.anlageData.getKennzahlen().getStichtag()));
			} else {
				waehrungenTitle.setText("");
			}
			this.configureWaehrungenPieChart(waehrungenPieChart);
			this.updateWaehrungenChart(waehrungenPieChart);
			ImageButton prev = wahrungenView.findViewById(R.id.anlagen_phone_prev_page);
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.previousPage();
					}
				}
			});
			ImageButton next = wahrungenView.findViewById(R.id.anlagen_phone_next_page);
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.nextPage();
					}
				}
			});
			container.addView(wahrungenView);
			return wahrungenView;
		} else if(position == 2) {
			// This page has no title view, only the scatter chart and the two arrows.
			View riskView = LayoutInflater.from(this.context).inflate(R.layout.anlagen_phone_risiko_rendite_list_entry, container, false);
			ScatterChart riskyReturnChart = riskView.findViewById(R.id.anlage_risiko_rendite_scatter_chart);
			riskyReturnChart.setTag("RISIKO_RENDITE_CHART");
			this.configureScatterChart(riskyReturnChart);
			this.updateScatterChart(riskyReturnChart);
			ImageButton prev = riskView.findViewById(R.id.anlagen_phone_prev_page);
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.previousPage();
					}
				}
			});
			ImageButton next = riskView.findViewById(R.id.anlagen_phone_next_page);
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.nextPage();
					}
				}
			});
			container.addView(riskView);
			return riskView;
		} else {
			// Every position other than 0, 1 and 2 ends up here, although getCount limits
			// positions to 3 at most.
			View renditeView = LayoutInflater.from(this.context).inflate(R.layout.anlagen_phone_rendite_list_entry,
					container, false);
			LineChart lineChart = renditeView.findViewById(R.id.anlagen_rendite_line_chart);
			TextView noData = renditeView.findViewById(R.id.anlagen_rendite_no_data);
			lineChart.setTag("JAHRESRENDITE_CHART");
			noData.setTag("JAHRESRENDITE_NO_DATA");
			this.configureJahresrenditeLineChart(lineChart);
			// The no-data TextView is passed along so that the update can switch between it and
			// the chart.
			this.updateJahresrenditeLineChartData(lineChart, noData);
			ImageButton prev = renditeView.findViewById(R.id.anlagen_phone_prev_page);
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnlagenPagerAdapter.this.delegate != null) {
						AnlagenPagerAdapter.this.delegate.previousPage();
					}
				}
			});
			container.addView(renditeView);
			return renditeView;
		}
	}

	@Override
	public void destroyItem( ViewGroup container, int position, Object view )
	{
		// Removes exactly the view that instantiateItem returned for this page.
		container.removeView((View) view);
	}

	/**
	 * Draws a full pie with no hole and no labels on the slices. The name and percentage of each
	 * slice appear only in the centred, wrapping legend.
	 */
	private void configurePortfolioPieChart(PieChart chart)
	{
		chart.setNoDataText(this.context.getString(R.string.loading_data));
		chart.setNoDataTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.setBackgroundColor(Color.TRANSPARENT);
		chart.setDrawHoleEnabled(false);
		chart.getDescription().setText("");
		chart.setDrawEntryLabels(false);
		chart.setRotationEnabled(false);
		chart.getLegend().setEnabled(true);
		chart.getLegend().setTextSize(14.0f);
		chart.getLegend().setTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.getLegend().setYEntrySpace(10.0f);
		chart.getLegend().setXEntrySpace(10.0f);
		chart.getLegend().setHorizontalAlignment(LegendHorizontalAlignment.CENTER);
		chart.getLegend().setWordWrapEnabled(true);
	}

	/**
	 * All touch interaction is turned off, the right axis is hidden, and both remaining axes use
	 * the decimal formatter because risk and return are plotted as plain numbers.
	 */
	private void configureScatterChart(ScatterChart chart)
	{
		chart.setNoDataText(this.context.getString(R.string.loading_data));
		chart.setNoDataTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.setBackgroundColor(Color.TRANSPARENT);
		chart.getDescription().setText("");
		chart.setDrawGridBackground(false);
		chart.setDrawBorders(false);
		chart.setDragEnabled(false);
		chart.setPinchZoom(false);
		chart.setScaleEnabled(false);
		chart.setExtraBottomOffset(10.0f);
		chart.getAxisRight().setEnabled(false);
		chart.getAxisLeft().setValueFormatter(new DecimalNumberChartAxisValueFormatter());
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.getXAxis().setValueFormatter(new DecimalNumberChartAxisValueFormatter());
		chart.getLegend().setEnabled(true);
		chart.getLegend().setForm(Legend.LegendForm.SQUARE);
		chart.getLegend().setTextSize(14.0f);
		chart.getLegend().setTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.getLegend().setFormSize(8.0f);
		chart.getLegend().setYEntrySpace(10.0f);
		chart.getLegend().setWordWrapEnabled(true);
	}

	/**
	 * Draws a donut with a white hole covering 65 percent of the radius. As with the portfolio
	 * chart, labels appear only in the legend.
	 */
	private void configureWaehrungenPieChart(PieChart chart)
	{
		chart.setNoDataText(this.context.getString(R.string.loading_data));
		chart.setNoDataTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.getDescription().setText("");
		chart.setBackgroundColor(Color.TRANSPARENT);
		chart.setDrawEntryLabels(false);
		chart.setHoleColor(Color.WHITE);
		chart.setDrawHoleEnabled(true);
		chart.setHoleRadius(65.0f);
		chart.setRotationEnabled(false);
		chart.getLegend().setEnabled(true);
		chart.getLegend().setTextSize(14.0f);
		chart.getLegend().setTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		chart.getLegend().setYEntrySpace(10.0f);
		chart.getLegend().setXEntrySpace(10.0f);
		chart.getLegend().setHorizontalAlignment(LegendHorizontalAlignment.CENTER);
		chart.getLegend().setWordWrapEnabled(true);
	}

	/**
	 * The legend is off because the chart holds a single series. X values are years, so
	 * granularity 1 and the integer formatter stop the axis from showing fractional or repeated
	 * years.
	 */
	private void configureJahresrenditeLineChart(LineChart lineChart)
	{
		lineChart.setNoDataText(this.context.getString(R.string.loading_data));
		lineChart.setNoDataTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		lineChart.setBackgroundColor(Color.TRANSPARENT);
		lineChart.getDescription().setText("");
		lineChart.getLegend().setEnabled(false);
		lineChart.setDrawGridBackground(false);
		lineChart.setDrawBorders(false);
		lineChart.setDragEnabled(false);
		lineChart.setPinchZoom(false);
		lineChart.setScaleEnabled(false);
		lineChart.setHighlightPerTapEnabled(false);
		lineChart.setExtraLeftOffset(10.0f);
		lineChart.setExtraRightOffset(10.0f);
		lineChart.setExtraBottomOffset(10.0f);

		//X-Axis
		lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		lineChart.getXAxis().setDrawGridLines(false);
		lineChart.getXAxis().setDrawLabels(true);
		lineChart.getXAxis().setTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		lineChart.getXAxis().setTextSize(12f);
		lineChart.getXAxis().setLabelCount(4, false);
		lineChart.getXAxis().setValueFormatter(new IntegerChartAxisValueFormatter());
		lineChart.getXAxis().setGranularity(1.0f);
		lineChart.getXAxis().setYOffset(10.0f);

		//Left-Axis
		lineChart.getAxisLeft().setValueFormatter(new PercentChartAxisValueFormatter());
		lineChart.getAxisLeft().setDrawGridLines(true);
		lineChart.getAxisLeft().setDrawZeroLine(true);
		lineChart.getAxisLeft().setDrawAxisLine(false);
		// Sets the grid to black at 20 percent opacity: 0.2 * 255 = 51 alpha.
		lineChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, (int) (0.2 * 255)));
		lineChart.getAxisLeft().setGridLineWidth(1.0f);
		lineChart.getAxisLeft().setTextSize(12f);
		lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(this.context, R.color.textColor));
		lineChart.getAxisLeft().setXOffset(10.0f);

		//Right-Axis
		lineChart.getAxisRight().setDrawGridLines(false);
		lineChart.getAxisRight().setDrawAxisLine(false);
		lineChart.getAxisRight().setDrawLabels(false);
	}

	/**
	 * Turns each Anlagestrategie entry into one slice. The stored value is divided by 100, so 35.0
	 * becomes 0.35. That same fraction sets the slice size and goes through the percent formatter
	 * into the legend label together with the key.
	 */
	void updatePortfolioPieChart(PieChart chart)
	{
		if(this.anlageData != null) {
			List< PieEntry >	entries = new ArrayList<>();
			int[]				chartColors = this.context.getResources()
											.getIntArray(R.array.chartColors);
			for(String key : this.anlageData.getAnlagestrategie().keySet()) {
				// get(key) is unboxed, so a null value in the map would throw here.
				double	portfolioValue = this.anlageData.getAnlagestrategie().get(key) / 100d;
				entries.add(new PieEntry((float) portfolioValue,
						String.format(Locale.getDefault(), this.context.getString(R.string.anlagen_portfolio_value),
								NumberFormatters.getPercentFormatter().format(portfolioValue), key)));
			}
			PieDataSet dataSet = new PieDataSet(entries, "");
			dataSet.setSliceSpace(2f);
			dataSet.setDrawValues(false);
			dataSet.setValueTextSize(12f);
			dataSet.setValueTextColor(ContextCompat.getColor(this.context, R.color.buttonTextColor));
			dataSet.setValueFormatter(new PercentValueFormatter());
			// A selection shift of zero keeps a tapped slice from moving outward.
			dataSet.setSelectionShift(0);
			// The chart library picks slice colours by index modulo the array length, so any
			// number of slices gets a colour.
			dataSet.setColors(chartColors);
			PieData data = new PieData(dataSet);
			chart.setData(data);
			chart.animateXY(0, 2);
		}
	}

	/**
	 * Plots the newest strategy point as a circle (x is the expected risk, y is the expected
	 * performance) and each Anlagetyp as its own square dataset, then fits the x-axis around all
	 * risk values.
	 */
	void updateScatterChart(ScatterChart chart)
	{
		if(this.anlageData != null) {
			int[]			chartColors = this.context.getResources().getIntArray(R.array.contrastChartColors);
			List< Entry >	strategieData = new ArrayList<>();
			Map< String, Performance > performanceData = this.anlageData.getPerformances();

			// Sort Performance Data
			List<String> sortedKeys = new ArrayList<>(performanceData.keySet());
			// Sorts newest date first by comparing the second date against the first. A key that
			// fails to parse logs its stack trace and compares as equal.
			Collections.sort(sortedKeys, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					Date firstDate = null;
					try {
						firstDate = simpleDateFormat.parse(o1);
						Date secondDate = simpleDateFormat.parse(o2);
						return secondDate.compareTo(firstDate);
					} catch (ParseException e) {
						e.printStackTrace();
						return 0;
					}
				}
			});

			// Both bounds start at 0, so the minimum only moves when a risk is negative and
			// otherwise stays at 0.
			double minValueX = 0.0;
			double maxValueX = 0.0;

			// Takes the first key in newest-first order that also has a Risiko entry and then
			// stops, so an older key is used only when every newer key lacks a risk value.
			for(String key : sortedKeys) {
				if(!this.anlageData.getRisikos().containsKey(key)) {
					continue;
				}

				double valueY = 1.0d * performanceData.get(key).getErwartet();
				double valueX = 1.0d * this.anlageData.getRisikos().get(key).getErwartet();

				// A plain assignment is enough here because this is the first value that can reach
				// maxValueX.
				maxValueX = this.anlageData.getRisikos().get(key).getErwartet();

				minValueX = minValueX > this.anlageData.getRisikos().get(key).getErwartet() ?
						this.anlageData.getRisikos().get(key).getErwartet() :
						minValueX;

				strategieData.add(new Entry((float) valueX, (float) valueY));

				// Exit so only the first data point is used - it is the newest one
				break;
			}

			List< IScatterDataSet > dataSets = new ArrayList<>();
			if(strategieData.size() > 0) {
				ScatterDataSet dataSet = new ScatterDataSet(strategieData, this.context.getString(R.string.anlagen_stategie));
				dataSet.setScatterShapeSize(24f);
				dataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
				dataSet.setColor(chartColors[0]);
				dataSet.setHighlightEnabled(false);
				dataSet.setDrawValues(false);
				dataSet.setForm(Legend.LegendForm.CIRCLE);
				dataSets.add(dataSet);
			}

			// The offset is taken modulo the colour array length, so any number of asset types
			// gets a colour.
			int chartColorsOffset = 0;
			for(Anlagetyp anlagetyp : this.anlageData.getAnlagetypen()) {
				List< Entry > anlagetypenData = new ArrayList<>();
				double valueY = 1.0d * anlagetyp.getRendite();
				double valueX = 1.0d * anlagetyp.getRisiko();

				maxValueX = maxValueX < anlagetyp.getRisiko() ?
						anlagetyp.getRisiko() :
						maxValueX;

				minValueX = minValueX > anlagetyp.getRisiko() ?
						anlagetyp.getRisiko() :
						minValueX;

				anlagetypenData.add(new Entry((float) valueX, (float) valueY));
				// Each type becomes its own dataset so that its label gets its own legend entry.
				ScatterDataSet dataSet = new ScatterDataSet(anlagetypenData, anlagetyp.getLabel());
				dataSet.setScatterShapeSize(24f);
				dataSet.setScatterShape(ScatterChart.ScatterShape.SQUARE);
				dataSet.setColor(chartColors[chartColorsOffset % chartColors.length]);
				dataSet.setHighlightEnabled(false);
				dataSet.setDrawValues(false);
				dataSet.setForm(Legend.LegendForm.SQUARE);
				dataSets.add(dataSet);
				chartColorsOffset++;
			}
			// If there is neither a strategy point nor any asset type, the chart keeps no data and
			// keeps showing the loading text.
			if(dataSets.size() > 0) {
				// Pads the axis by one unit. For risks of 3.5 and 8.2, the axis runs from 0 to
				// 9.2. For risks of -2.0 and 6.0, it runs from -3.0 to 7.0.
				chart.getXAxis().setAxisMaximum((float) maxValueX + 1);
				chart.getXAxis().setAxisMinimum(minValueX < 0 ? (float) (minValueX - 1) : 0);
				ScatterData data = new ScatterData(dataSets);
				chart.setData(data);
				chart.animateXY(0, 2);
			}
		}
	}

	/**
	 * Builds one donut slice per currency. The share is rounded to a whole number before it is
	 * divided by 100, so 23.6 becomes 24 and then 0.24, which is used for both the slice size and
	 * the legend label. Unlike the other update methods, this one does not start an animation.
	 */
	void updateWaehrungenChart(PieChart chart)
	{
		if(this.anlageData != null) {
			int[]					chartColors = this.context.getResources()
											.getIntArray(R.array.chartColors);
			List< PieEntry >		entries = new ArrayList<>();
			Map< String, Double >	waehrungData = this.anlageData.getWaehrungen();
			for(Map.Entry<String, Double> entry : waehrungData.entrySet()) {
				double value = (double) Math.round(entry.getValue()) / 100d;
				entries.add(new PieEntry((float) value,
						String.format(Locale.getDefault(), this.context.getString(R.string.anlagen_waehrungen_value),
								NumberFormatters.getPercentFormatter().format(value), entry.getKey())));
			}
			PieDataSet dataSet = new PieDataSet(entries, "");
			dataSet.setSliceSpace(2f);
			dataSet.setDrawValues(false);
			dataSet.setSelectionShift(0);
			dataSet.setColors(chartColors);
			PieData data = new PieData(dataSet);
			chart.setData(data);
		}
	}

	/**
	 * Runs only if there is data and at least one performance entry. Otherwise nothing changes,
	 * not even the visibility of the chart or the no-data text.
	 */
	public void updateJahresrenditeLineChartData(LineChart lineChart, TextView noData)
	{
		if(this.anlageData != null && this.anlageData.getPerformances().size() > 0) {
			// Get the Performance Data
			List< Entry >		performanceData = new ArrayList<>();
			List<String> sortedKeys = new ArrayList<>(this.anlageData.getPerformances().keySet());
			Collections.sort(sortedKeys, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					Date firstDate = null;
					try {
						firstDate = simpleDateFormat.parse(o1);
						Date secondDate = simpleDateFormat.parse(o2);
						return secondDate.compareTo(firstDate);
					} catch (ParseException e) {
						e.printStackTrace();
						return 0;
					}
				}
			});

			// The last four characters of each key are read as the year, so "31.12.2022" becomes
			// the point (2022, getAktuell / 100). Entries from the current calendar year are
			// skipped.
			for(String key : sortedKeys) {
				int thisYear = Calendar.getInstance().get(Calendar.YEAR);
				// parseInt throws if the last four characters are not digits, and substring throws
				// if the key is shorter than four characters.
				if(Integer.parseInt(key.substring(key.length() - 4, key.length())) != thisYear) {
					performanceData.add(new Entry(Float.valueOf(key.substring(key.length() - 4, key.length())),
							(float) (this.anlageData.getPerformances().get(key).getAktuell() / 100d)));
				}
			}
			// The line chart needs its entries in ascending x order, so this sort and not the
			// earlier newest-first sort decides the order of the plotted points.
			Collections.sort(performanceData, new EntryXComparator());

			// With a single point, the y-axis runs from 0 to the next multiple of 5 percent beyond
			// the value. For 0.073: 7.3 / 5 = 1.46, ceil gives 2, times 5 is 10, which gives a
			// maximum of 0.10. For -0.12: floor(-2.4) = -3, which gives a minimum of -0.15. A
			// value of exactly zero gets the range ±0.03.
			if(performanceData.size() == 1) {
				float maxValuePerformance = performanceData.get(0).getY() * 100f;
				if(maxValuePerformance == 0.0f) {
					lineChart.getAxisLeft().setAxisMaximum(0.03f);
					lineChart.getAxisLeft().setAxisMinimum(-0.03f);
				} else if(maxValuePerformance < 0.0f) {
					lineChart.getAxisLeft().setAxisMaximum(0.0f);
					lineChart.getAxisLeft().setAxisMinimum((float) (Math.floor(maxValuePerformance / 5d) * 5 / 100));
				} else if(maxValuePerformance > 0.0f) {
					lineChart.getAxisLeft().setAxisMaximum((float) (Math.ceil(maxValuePerformance / 5d) * 5 / 100));
					lineChart.getAxisLeft().setAxisMinimum(0.0f);
				}
			}

			LineDataSet outputDataSet = new LineDataSet(performanceData, "");
			outputDataSet.setDrawCircles(true);
			outputDataSet.setColor(ContextCompat.getColor(this.context, R.color.altersChartColor1));
			outputDataSet.setDrawFilled(false);
			outputDataSet.setCircleColor(ContextCompat.getColor(this.context, R.color.altersChartColor1));
			outputDataSet.setCircleRadius(5f);
			outputDataSet.setCircleColorHole(ContextCompat.getColor(this.context, R.color.altersChartColor1));
			outputDataSet.setDrawValues(false);

			// When every key falls in the current year, no points remain, so the chart is hidden
			// and the no-data text is shown instead.
			if(performanceData.size() == 0) {
				noData.setVisibility(View.VISIBLE);
				lineChart.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.GONE);
				lineChart.setVisibility(View.VISIBLE);
				LineData lineData = new LineData(outputDataSet);
				lineChart.setData(lineData);
				lineChart.animateXY(0, 20);
			}
		}
	}

	/**
	 * Only stores the reference. Nothing is redrawn here: pages created later read the new data in
	 * instantiateItem, while existing charts need their update method called again.
	 */
	public void setAnlageData(AnlageData anlageData)
	{
		this.anlageData = anlageData;
	}

	/**
	 * Called by the arrow buttons. nextPage comes from pages 0 to 2 and previousPage from pages 1
	 * to 3, so the implementer never gets a request past either end.
	 */
	interface PageChangeDelegate
	{
		void nextPage();
		void previousPage();
	}
}
