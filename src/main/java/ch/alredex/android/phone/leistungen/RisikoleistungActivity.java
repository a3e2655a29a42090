/*
 * Shows the risk benefits from the basic data: a disability pension, plus partner and orphan
 * pensions, each given before and after retirement. onCreate binds the views and calls reloadData,
 * which hands a single basic data callback to DataManager. On success the callback stores the data
 * and updateData writes the five formatted amounts. On failure it may show an error view with a
 * retry button. The window is marked secure so its content is kept out of screenshots and
 * non-secure displays.
 */
package ch.alredex.android.phone.leistungen;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;

public class RisikoleistungActivity extends AppCompatActivity {
	
	private TextView invaliditaet;
	private TextView partnerVor;
	private TextView partnerNach;
	private TextView waisenVor;
	private TextView waisenNach;
	private BasicData basicData;
	private LinearLayout errorView;
	private TextView errorLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risikoleistungen);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		if (getSupportActionBar() != null) {
			// Shows the up arrow, which onOptionsItemSelected turns into a back press.
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			getSupportActionBar().setTitle(R.string.leistungen_risikoleistungen);
		}
		
		invaliditaet = findViewById(R.id.leistungen_invaliditaet);
		partnerVor = findViewById(R.id.leistungen_partner_vor);
		partnerNach = findViewById(R.id.leistungen_partner_nach);
		waisenVor = findViewById(R.id.leistungen_waisen_vor);
		waisenNach = findViewById(R.id.leistungen_waisen_nach);
		errorView = findViewById(R.id.risikoleistungen_error_view);
		errorLabel = findViewById(R.id.risikoleistungen_error_label);
		Button tryAgainButton = findViewById(R.id.risikoleistungen_try_again);
		
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadData();
			}
		});
		
		reloadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logged on every resume, so each return to this screen counts as another display.
		AnalyticsLogger.logEvent(AnalyticsEvent.RiskBenefitsDisplay);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home id is the up arrow; it acts as back, and the call still falls through to super.
		if (id == android.R.id.home) {
			super.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * As in the fragment, a retry hides the error view first.
	 */
	private void reloadData() {
		errorView.setVisibility(View.GONE);
		// Only the basic data loader is needed; its key matches the id destroyed in the callback.
		LongSparseArray<LoaderManager.LoaderCallbacks> loaderMap = new LongSparseArray<>();
		loaderMap.put(35236124L, basicDataCallback);
		DataManager.getInstance().performRequest(loaderMap, getSupportLoaderManager(), this);
	}
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
		
		@Override
		public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
			return new BasicDataLoader(RisikoleistungActivity.this, false);
		}
		
		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {
			// A null result counts as failure, and the error view appears only if
			// ErrorHandler.handleException returns true.
			if (data.getResult() != null) {
				basicData = data.getResult();
				updateData();
			} else if (ErrorHandler.handleException(RisikoleistungActivity.this, data.getException())) {
				errorView.setVisibility(View.VISIBLE);
				errorLabel.setText(ErrorHandler.getErrorText(RisikoleistungActivity.this));
			}
			// Removed after either outcome so the loader does not stay registered under this id.
			getSupportLoaderManager().destroyLoader(35236124);
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {
		}
	};
	
	/**
	 * Requires basicData to be set, which holds because it is only called after a successful load;
	 * all five amounts use the same decimal formatter.
	 */
	private void updateData() {
		invaliditaet.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteIV()));
		partnerVor.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteEhegatte()));
		partnerNach.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteEhegatteNachPensionierung()));
		waisenVor.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteWaise()));
		waisenNach.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getRenteWaiseNachPensionierung()));
	}
}
