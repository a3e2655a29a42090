/*
 * Shows the retirement savings summary on the phone. The screen has a card with current savings,
 * the BVG amount and the projected savings at the highest age with and without interest, a pager
 * whose charts are found by tag, and buttons that open detail screens. Data arrives in two stages
 * through loader callbacks handed to DataManager. reloadData requests basic data and account data,
 * and only once basic data has arrived does its callback request the savings projection and the
 * interest data, because the projection loader needs the interest rate from basic data. Results
 * are kept in fields and passed to the pager adapter, which in turn asks the fragment to switch
 * pages.
 */
package ch.alredex.android.phone.leistungen;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Konto;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AltersentwicklungLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.KontoDataLoader;
import ch.alredex.android.loader.ZinswerteLoader;
import ch.alredex.android.phone.documents.GeneratedDocumentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LeistungenPhoneFragment extends Fragment implements LeistungenPagerAdapter.PageChangeDelegate {
	
	private ViewPager viewPager;
	private LeistungenPagerAdapter pagerAdapter;
	private BasicData basicData;
	/**
	 * Projected savings keyed first by interest rate, where 0d holds the projection without
	 * interest and basicData.getKapitalSparZins() the one with it, then by age in years; set by
	 * altersentwicklungCallback and read by updateGui.
	 */
	private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
	
	private CardView altersguthabenCardView;
	private TextView altersguthabenTextView;
	private TextView altersguthabenPerTextView;
	private TextView altersguthabenValueTextView;
	private TextView bvgTextView;
	private TextView bvgPerTextView;
	private TextView bvgValueTextView;
	private TextView ohneZinsTextView;
	private TextView ohneZinsPerTextView;
	private TextView ohneZinsValueTextView;
	private TextView mitZinsTextView;
	private TextView mitZinsPerTextView;
	private TextView mitZinsValueTextView;
	private LinearLayout errorView;
	private TextView errorLabel;
	private Button kontoButton;
	private View kontoSeparator;
	
	/**
	 * Formats the "per" dates as day.month.year; it is created in onCreateView before reloadData
	 * can lead to updateGui.
	 */
	private SimpleDateFormat simpleDateFormat;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leistungen_phone, container, false);
		simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		viewPager = view.findViewById(R.id.leistungen_viewpager);
		altersguthabenTextView = view.findViewById(R.id.leistungen_mein_altersguthaben);
		altersguthabenPerTextView = view.findViewById(R.id.leistungen_mein_altersguthaben_per);
		altersguthabenValueTextView = view.findViewById(R.id.leistungen_mein_altersguthaben_value);
		bvgTextView = view.findViewById(R.id.leistungen_bvg);
		bvgPerTextView = view.findViewById(R.id.leistungen_bvg_per);
		bvgValueTextView = view.findViewById(R.id.leistungen_bvg_value);
		ohneZinsTextView = view.findViewById(R.id.leistungen_ohne_zins);
		ohneZinsPerTextView = view.findViewById(R.id.leistungen_ohne_zins_per);
		ohneZinsValueTextView = view.findViewById(R.id.leistungen_ohne_zins_value);
		mitZinsTextView = view.findViewById(R.id.leistungen_mit_zins);
		mitZinsPerTextView = view.findViewById(R.id.leistungen_mit_zins_per);
		mitZinsValueTextView = view.findViewById(R.id.leistungen_mit_zins_value);
		altersguthabenCardView = view.findViewById(R.id.leistungen_altersguthaben_card);
		TabLayout tabLayout = view.findViewById(R.id.leistungen_viewpager_indicator);
		Button altersruecktrittButton = view.findViewById(R.id.leistungen_altersruecktritt);
		Button risikoleistungButton = view.findViewById(R.id.leistungen_risikoleistung);
		kontoButton = view.findViewById(R.id.leistungen_konto);
		kontoSeparator = view.findViewById(R.id.leistungen_konto_separator);
		Button vorsorgeausweisButton = view.findViewById(R.id.leistungen_vorsorgeausweis);
		// Links the tab indicator to the pager so the tabs follow the pager's pages.
		tabLayout.setupWithViewPager(viewPager);
		errorView = view.findViewById(R.id.leistungen_error_view);
		errorLabel = view.findViewById(R.id.leistungen_error_label);
		Button tryAgainButton = view.findViewById(R.id.leistungen_try_again);
		
		// The fragment passes itself as PageChangeDelegate, so the adapter can switch pages
		// through nextPage and previousPage.
		pagerAdapter = new LeistungenPagerAdapter(getActivity(), this);
		viewPager.setAdapter(pagerAdapter);
		
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadData();
			}
		});
		
		altersruecktrittButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AltersruecktrittActivity.class);
				startActivity(intent);
			}
		});
		
		risikoleistungButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RisikoleistungActivity.class);
				startActivity(intent);
			}
		});
		
		kontoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), KontoActivity.class);
				startActivity(intent);
			}
		});
		
		vorsorgeausweisButton.setOnClickListener(new View.OnClickListener() {
			
			// Opens the generated pension statement, passing the title to show and the document
			// URL from DataManager as extras, then records the analytics event.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GeneratedDocumentActivity.class);
				intent.putExtra("name", getString(R.string.leistungen_vorsorgeausweis));
				intent.putExtra("generatedDocumentURL", DataManager.PK_AUSWEIS_URL);
				startActivity(intent);
				AnalyticsLogger.logEvent(AnalyticsEvent.PensionStatementDisplay);
			}
		});

		// Loading starts as soon as the views are bound, because every callback writes into these
		// fields.
		reloadData();
		return view;
	}
	
	/**
	 * Starts the first loading stage; it is called on view creation and again from the retry
	 * button.
	 */
	public void reloadData() {
		// Without an attached activity there is no loader manager or context to request with, so
		// the call does nothing.
		if (getActivity() != null) {
			errorView.setVisibility(View.GONE);
			// Maps each loader key to its callback; the projection and interest loaders are left
			// out here because they depend on basic data and are requested from basicDataCallback.
			LongSparseArray<LoaderManager.LoaderCallbacks> loaderMap = new LongSparseArray<>();
			loaderMap.put(3746345L, basicDataCallback);
			loaderMap.put(3456324L, kontoCallback);
			DataManager.getInstance().performRequest(loaderMap, getActivity().getSupportLoaderManager(), getActivity());
		}
	}
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
		
		@Override
		public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
			return new BasicDataLoader(getActivity(), false);
		}
		
		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {
			// A null result means the load failed; the error view is shown only when
			// ErrorHandler.handleException returns true for the exception.
			if (data.getResult() != null) {
				basicData = data.getResult();
				pagerAdapter.setBasicData(basicData);
				// The chained request needs getActivity() and its loader manager, so it is skipped
				// once the fragment is no longer added, while the data above is still stored.
				if (isAdded()) {
					LongSparseArray<LoaderManager.LoaderCallbacks> loaderMap = new LongSparseArray<>();
					loaderMap.put(474563L, altersentwicklungCallback);
					loaderMap.put(3463723L, zinsdatenCallback);
					DataManager.getInstance().performRequest(loaderMap, getActivity().getSupportLoaderManager(), getActivity());
				}
			} else if (ErrorHandler.handleException(getActivity(), data.getException())) {
				errorView.setVisibility(View.VISIBLE);
				errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
			}
			// Destroying with the same key registered in reloadData removes this loader from the
			// manager whether the load succeeded or failed.
			getActivity().getSupportLoaderManager().destroyLoader(3746345);
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {
		}
	};
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
		
		@Override
		public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int id, Bundle args) {
			// Reads basicData, which is why this loader is only requested after basic data has
			// arrived; updateGui later looks up the with-interest projection under this same rate.
			return new AltersentwicklungLoader(getActivity(), basicData.getKapitalSparZins(), true);
		}
		
		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> data) {
			// The field is set before updateGui, which reads it; a null result leaves the card
			// unchanged, since updateGui checks for null.
			altersentwicklung = data.getResult();
			updateGui();
			pagerAdapter.setAltersentwicklung(data.getResult());
			// The chart is looked up by its tag in the pager's current views; findViewWithTag
			// returns null if that page's view does not exist at this moment.
			LineChart lineChart = viewPager.findViewWithTag("ALTERSGUTHABEN_CHART");
			pagerAdapter.updateAltersentwicklungChart(lineChart);
			getActivity().getSupportLoaderManager().destroyLoader(474563);
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {
		}
	};

	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>> zinsdatenCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>>() {

		@Override
		public Loader<AsyncTaskLoaderResult<Zinsdaten>> onCreateLoader(int id, Bundle args) {
			return new ZinswerteLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader, AsyncTaskLoaderResult<Zinsdaten> data) {
			// Stores the interest data in the adapter, then redraws the chart tagged ZINS_CHART if
			// the pager currently holds it.
			pagerAdapter.setZinsdaten(data.getResult());
			LineChart lineChart = viewPager.findViewWithTag("ZINS_CHART");
			pagerAdapter.updateZinsChart(lineChart);
			getActivity().getSupportLoaderManager().destroyLoader(3463723);
		}

		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader) {
		}
	};
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> kontoCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>>() {
		
		@Override
		public Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> onCreateLoader(int id, Bundle args) {
			return new KontoDataLoader(getActivity());
		}
		
		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader, AsyncTaskLoaderResult<Map<String, Map<String, Konto>>> data) {
			// Both views start hidden, so an empty or failed result leaves the account button
			// invisible.
			kontoButton.setVisibility(View.GONE);
			kontoSeparator.setVisibility(View.GONE);
			// The result maps an outer key to accounts keyed by year string; each year is
			// collected once across all outer entries, keeping only years before the current one.
			if (data.getResult() != null && data.getResult().size() > 0) {
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				List<String> years = new ArrayList<>();
				for (Map<String, Konto> kontos : data.getResult().values()) {
					for (String year : kontos.keySet()) {
						// For example, if the only year keys equal the current year the list stays
						// empty and the button stays hidden, while a single earlier year is enough
						// to show it.
						if (!years.contains(year) && Integer.valueOf(year) < currentYear) {
							years.add(year);
						}
					}
				}
				if (years.size() > 0) {
					kontoButton.setVisibility(View.VISIBLE);
					kontoSeparator.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader) {
		}
	};
	
	/**
	 * Fills the savings card, but only while the fragment is added and only when the projection
	 * without interest (key 0d) exists; it also reads basicData, which is always set before the
	 * projection is requested.
	 */
	private void updateGui() {
		if (isAdded()) {
			if (altersentwicklung != null && altersentwicklung.get(0d) != null) {
				altersguthabenCardView.setVisibility(View.VISIBLE);
				altersguthabenTextView.setText(R.string.leistungen_altersguthaben);
				// Current savings and the BVG amount are both dated today.
				altersguthabenPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_per), simpleDateFormat.format(new Date())));
				altersguthabenValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthaben()));
				bvgTextView.setText(R.string.leistungen_bvg);
				bvgPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_per), simpleDateFormat.format(new Date())));
				bvgValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthabenBVG()));
				
				
				// Age keys are sorted in descending order so that index 0 is the highest age in
				// the projection.
				Map<Integer, Altersentwicklung> ohneZins = altersentwicklung.get(0d);
				List<Integer> ohneZinsAlters = new ArrayList<>(ohneZins.keySet());
				Collections.sort(ohneZinsAlters);
				Collections.reverse(ohneZinsAlters);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(basicData.getGeburtsDate());
				// The "per" date is the birth date moved forward by that age and then to the last
				// day of that month; for example, a birth on the 15th of March with highest age 65
				// gives the 31st of March 65 years later.
				calendar.add(Calendar.YEAR, ohneZinsAlters.get(0));
				calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
				ohneZinsTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_ohne_zins), ohneZinsAlters.get(0)));
				ohneZinsPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_per), simpleDateFormat.format(calendar.getTime())));
				// The amount without interest comes from basicData, not from the projection map.
				ohneZinsValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getKapitalSparAlterOhneZins()));
				
				// The with-interest projection is looked up under the rate that was passed to
				// AltersentwicklungLoader; the calendar is reused and reset to the birth date
				// before the age is added.
				Map<Integer, Altersentwicklung> mitZins = altersentwicklung.get(basicData.getKapitalSparZins());
				List<Integer> mitZinsAlters = new ArrayList<>(mitZins.keySet());
				Collections.sort(mitZinsAlters);
				Collections.reverse(mitZinsAlters);
				calendar.setTime(basicData.getGeburtsDate());
				calendar.add(Calendar.YEAR, mitZinsAlters.get(0));
				calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
				// The label shows the rate as a percent together with the highest age, and the
				// amount is the Kapitalsparalter value of that age's entry.
				mitZinsTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_zins), NumberFormatters.getDecimalPercentFormatter().format(basicData.getKapitalSparZins()), mitZinsAlters.get(0)));
				mitZinsPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.leistungen_per), simpleDateFormat.format(calendar.getTime())));
				mitZinsValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(mitZins.get(mitZinsAlters.get(0)).getKapitalsparalter()));
			}
		}
	}
	
	/**
	 * Called by the pager adapter through PageChangeDelegate; pages are addressed by fixed index,
	 * with 1 being the second page.
	 */
	@Override
	public void nextPage() {
		viewPager.setCurrentItem(1);
	}
	
	@Override
	public void previousPage() {
		viewPager.setCurrentItem(0);
	}
}
