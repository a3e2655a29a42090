/*
 * Shows a retirement projection screen: one list of pension values and one of capital-withdrawal
 * values for each age from 58 whose month-end date in that year of life is still in the future,
 * computed at a projection rate chosen on a seek bar. Opening the screen requests base data and
 * config values together. When the base data arrives, the seek bar is set to the stored savings
 * rate and a projection load for that rate starts. Releasing the seek bar starts a new projection
 * load. Each finished projection is rendered by updateAltersentwicklungList, and the selected tab
 * decides which list is visible. Config values only decide whether an explanatory video card with
 * a poster image is shown.
 */
package ch.alredex.android.phone.leistungen;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AltersentwicklungLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.ConfigValuesLoader;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AltersruecktrittActivity extends AppCompatActivity
{
	private CardView videoCard;
	private VideoView videoView;
	private ImageView thumbnailImage;
	private MediaController mediaController;
	private ImageButton playButton;
	private TabLayout altersruecktrittTabLayout;
	private ProgressBar dataLoadingProgressBar;
	private TextView projektionszinsTextView;
	private TextView projektionszinsDisclaimerTextView;
	private SeekBar projektionszinsSeekBar;
	private LinearLayout renteLayout;
	private LinearLayout kapitalBezugLayout;
	private LinearLayout errorView;
	private TextView errorLabel;
	
	private SimpleDateFormat simpleDateFormat;
	
	private BasicData basicData;
	/**
	 * Projection results keyed first by rate (seek bar progress / 400) and then by age; the rate
	 * lookup uses exact double equality with the value derived from the seek bar.
	 */
	private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
	/**
	 * Raw config values; the video card and the play button read the language-specific video URL
	 * and the poster URL from it.
	 */
	private Map<String, Object> configValues;
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback =
		new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>()
	{
		@NonNull
		@Override
		public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args)
		{
			// Registered under id 34634634 in reloadData.
			return new BasicDataLoader(AltersruecktrittActivity.this, false);
		}
		
		@Override
		public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader,
		                           AsyncTaskLoaderResult<BasicData> asyncTaskLoaderResult)
		{
			if (asyncTaskLoaderResult.getResult() != null)
			{
				basicData = asyncTaskLoaderResult.getResult();
				// The seek bar counts quarter-hundredths of a percent: progress = rate × 400,
				// truncated by the int cast, so a rate of 0.0125 gives progress 5. The projection
				// loader and the list lookup divide by 400 again to get the rate back.
				projektionszinsSeekBar.setProgress((int)(basicData.getKapitalSparZins() * 400));
				projektionszinsDisclaimerTextView.setText(String.format(Locale.getDefault(),
					getString(R.string.altersruecktritt_change_projektionszins),
					NumberFormatters.getZinsNumberFormatter().format(basicData.getKapitalSparZins())));
				projektionszinsTextView.setText(String.format(Locale.getDefault(),
					getString(R.string.altersruecktritt_projektionszins),
					NumberFormatters.getZinsNumberFormatter().format(basicData.getKapitalSparZins())));
				
				// Both lists are hidden and the seek bar is locked while the first projection
				// loads; updateAltersentwicklungList undoes this when the result arrives.
				renteLayout.setVisibility(View.GONE);
				kapitalBezugLayout.setVisibility(View.GONE);
				projektionszinsSeekBar.setEnabled(false);
				
				dataLoadingProgressBar.setVisibility(View.VISIBLE);
				dataLoadingProgressBar.animate();
				
				LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksLongSparseArray =
					new LongSparseArray<>();
				// The projection is requested only after basicData is set, so
				// updateAltersentwicklungList can read the birth date without a null check.
				loaderCallbacksLongSparseArray.put(346435345L, altersentwicklungCallback);
				DataManager.getInstance().performRequest(loaderCallbacksLongSparseArray, getSupportLoaderManager(),
					AltersruecktrittActivity.this);
			}
			else
			{
				// The error view is shown only when ErrorHandler reports that it handled the
				// exception.
				if (ErrorHandler.handleException(AltersruecktrittActivity.this, asyncTaskLoaderResult.getException()))
				{
					errorView.setVisibility(View.VISIBLE);
					errorLabel.setText(ErrorHandler.getErrorText(AltersruecktrittActivity.this));
				}
			}
			// Removes the finished loader under the same id that reloadData registered it with.
			getSupportLoaderManager().destroyLoader(34634634);
		}
		
		@Override
		public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<BasicData>> loader)
		{
		
		}
	};
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungCallback =
		new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>()
	{
		@NonNull
		@Override
		public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int id,
		                                                                                                  Bundle
			                                                                                                  args)
		{
			// The rate is read from the seek bar when the loader is created, so each new request
			// projects the rate currently selected, for example progress 6 → 0.015.
			return new AltersentwicklungLoader(AltersruecktrittActivity.this, projektionszinsSeekBar.getProgress() /
				400d,
				false);
		}
		
		@Override
		public void onLoadFinished
			(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader,
			 AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> asyncTaskLoaderResult)
		{
			// The result may be null on failure; updateAltersentwicklungList then leaves both
			// lists hidden and only stops the progress indicator, and the error view is shown.
			altersentwicklung = asyncTaskLoaderResult.getResult();
			updateAltersentwicklungList();
			if (altersentwicklung == null && ErrorHandler.handleException(AltersruecktrittActivity.this, asyncTaskLoaderResult.getException()))
			{
				errorView.setVisibility(View.VISIBLE);
				errorLabel.setText(ErrorHandler.getErrorText(AltersruecktrittActivity.this));
			}
			
			// Same id as the one registered in the request calls.
			getSupportLoaderManager().destroyLoader(346435345);
		}
		
		@Override
		public void onLoaderReset
			(@NonNull Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader)
		{
		
		}
	};
	
	private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback =
		new LoaderManager.LoaderCallbacks<Map<String, Object>>()
	{
		@NonNull
		@Override
		public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args)
		{
			return new ConfigValuesLoader(AltersruecktrittActivity.this);
		}
		
		@Override
		public void onLoadFinished(@NonNull Loader<Map<String, Object>> loader, Map<String, Object>
			configValuesMap)
		{
			configValues = configValuesMap;
			
			// The card is shown only if the config has both the video URL for the current language
			// and the poster URL. Otherwise it stays hidden, including when loading returned null.
			if (configValues != null &&
				configValues.containsKey(String.format(Locale.getDefault(), "video_%s.konto.url",
					DataManager.getInstance().getLanguage())) &&
				configValues.containsKey("poster.konto.url"))
			{
				videoCard.setVisibility(View.VISIBLE);
				Picasso.get().load((String)configValues.get("poster.konto.url")).into(thumbnailImage);
			}
			else
			{
				videoCard.setVisibility(View.GONE);
			}
			
			getSupportLoaderManager().destroyLoader(3751378);
		}
		
		@Override
		public void onLoaderReset(@NonNull Loader<Map<String, Object>> loader)
		{
		
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_altersruecktritt);
		// FLAG_SECURE keeps the window contents out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// Formats the month-end dates shown in each list row.
		simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			getSupportActionBar().setTitle(R.string.leistungen_altersruecktritt);
		}
		
		videoCard = findViewById(R.id.altersruecktritt_video_card);
		videoView = findViewById(R.id.altersruecktritt_video_view);
		thumbnailImage = findViewById(R.id.altersruecktritt_thumbnail_image);
		playButton = findViewById(R.id.altersruecktritt_video_play_button);
		altersruecktrittTabLayout = findViewById(R.id.altersruecktritt_tab_layout);
		dataLoadingProgressBar = findViewById(R.id.altersruecktritt_projektionszins_loading);
		projektionszinsTextView = findViewById(R.id.altersruecktritt_projektionszins);
		projektionszinsDisclaimerTextView = findViewById(R.id.altersruecktritt_change_projektionszins);
		projektionszinsSeekBar = findViewById(R.id.altersruecktritt_projektionszins_seek_bar);
		// The rate can be moved only once the base data and a projection have loaded, since the
		// projection result is read against the birth date.
		projektionszinsSeekBar.setEnabled(false);
		renteLayout = findViewById(R.id.altersruecktritt_rente);
		kapitalBezugLayout = findViewById(R.id.altersruecktritt_kapitalbezug);
		errorView = findViewById(R.id.altersruecktritt_error_view);
		errorLabel = findViewById(R.id.altersruecktritt_error_label);
		Button tryAgainButton = findViewById(R.id.altersruecktritt_try_again);
		
		reloadData();
		
		// After playback ends, the poster and play button return in place of the video.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				videoView.setVisibility(View.GONE);
				thumbnailImage.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				videoView.setVisibility(View.VISIBLE);
				thumbnailImage.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				
				// A single MediaController is created on the first play and reused on later plays.
				if (mediaController == null)
				{
					mediaController = new MediaController(AltersruecktrittActivity.this);
					mediaController.setAnchorView(videoView);
					videoView.setMediaController(mediaController);
				}
				// Uses the same language-specific key that the config callback checked before it
				// made the card visible.
				videoView.setVideoPath((String)configValues.get(String.format(Locale.getDefault(),
					"video_%s.konto.url",
					DataManager.getInstance().getLanguage())));
				videoView.requestFocus();
				videoView.start();
				videoView.setZOrderOnTop(true);
				videoView.setBackgroundColor(Color.TRANSPARENT);
				
				AnalyticsLogger.logEvent(AnalyticsEvent.VideoHowDoesWorkDisplay);
			}
		});
		
		altersruecktrittTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// Lists are switched only when no load is running. During a load,
				// updateAltersentwicklungList later shows the list for whichever tab is selected
				// by then.
				if (dataLoadingProgressBar.getVisibility() == View.GONE)
				{
					if (altersruecktrittTabLayout.getSelectedTabPosition() == 0)
					{
						renteLayout.setVisibility(View.VISIBLE);
						kapitalBezugLayout.setVisibility(View.GONE);
					}
					else
					{
						renteLayout.setVisibility(View.GONE);
						kapitalBezugLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}
		});
		
		projektionszinsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b)
			{
				// Only the label follows the drag; no data is loaded until the finger is lifted.
				projektionszinsTextView.setText(String.format(Locale.getDefault(),
					getString(R.string.altersruecktritt_projektionszins),
					NumberFormatters.getZinsNumberFormatter().format(projektionszinsSeekBar.getProgress() /
						400d)));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Lifting the finger hides both lists, locks the seek bar and requests a
				// projection for the new rate. The lock prevents a second request under the same
				// id until updateAltersentwicklungList re-enables the seek bar.
				renteLayout.setVisibility(View.GONE);
				kapitalBezugLayout.setVisibility(View.GONE);
				dataLoadingProgressBar.setVisibility(View.VISIBLE);
				projektionszinsSeekBar.setEnabled(false);
				
				dataLoadingProgressBar.animate();
				
				LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksLongSparseArray =
					new LongSparseArray<>();
				loaderCallbacksLongSparseArray.put(346435345L, altersentwicklungCallback);
				DataManager.getInstance().performRequest(loaderCallbacksLongSparseArray, getSupportLoaderManager(),
					AltersruecktrittActivity.this);
			}
		});
		
		tryAgainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				reloadData();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		AnalyticsLogger.logEvent(AnalyticsEvent.RetirementDisplay);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The up arrow in the action bar behaves like the back button.
			super.onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (videoView != null)
		{
			// Stops any running video when the screen is no longer visible.
			videoView.stopPlayback();
		}
	}
	
	/**
	 * Starts the initial load, and again on "try again": clears a previous error and requests base
	 * data (id 34634634) and config values (id 3751378) in a single DataManager call. The
	 * projection follows from the base data callback.
	 */
	private void reloadData()
	{
		errorView.setVisibility(View.GONE);
		
		LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksLongSparseArray = new LongSparseArray<>();
		loaderCallbacksLongSparseArray.put(34634634L, basicDataCallback);
		loaderCallbacksLongSparseArray.put(3751378L, configValuesCallback);
		DataManager.getInstance().performRequest(loaderCallbacksLongSparseArray, getSupportLoaderManager(), this);
	}
	
	/**
	 * Called after every projection load, whether it succeeded or not: it always ends the loading
	 * state and re-enables the seek bar. If the projection map is null, both lists stay hidden.
	 * Rows are rebuilt only when the map holds an entry for the exact current rate. Finally, the
	 * list for the selected tab is made visible and a matching analytics event is logged.
	 */
	private void updateAltersentwicklungList()
	{
		dataLoadingProgressBar.setVisibility(View.GONE);
		projektionszinsSeekBar.setEnabled(true);
		
		if (altersentwicklung != null)
		{
			if (null != altersentwicklung.get(projektionszinsSeekBar.getProgress() / 400d))
			{
				Map<Integer, Altersentwicklung> altersentwicklungList = altersentwicklung.get
					(projektionszinsSeekBar.getProgress() / 400d);
				// Ages are sorted descending, so the oldest retirement age appears first in both
				// lists.
				List<Integer> altersList = new ArrayList<>(altersentwicklungList.keySet());
				Collections.sort(altersList);
				Collections.reverse(altersList);
				
				// Earlier rows are removed so that a new rate replaces rather than appends.
				renteLayout.removeAllViews();
				kapitalBezugLayout.removeAllViews();
				Calendar tempCal = Calendar.getInstance();
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				for (int alter : altersList)
				{
					// Resets the calendar to the birth date on every pass, because add() changes
					// it in place.
					tempCal.setTime(basicData.getGeburtsDate());
					tempCal.add(Calendar.YEAR, alter);
					// Moves to the last day of the month of that birthday. For example, born
					// 15.03.1970 at age 58 gives 31.03.2028.
					tempCal.set(Calendar.DAY_OF_MONTH, tempCal.getActualMaximum(Calendar.DAY_OF_MONTH));
					
					// Skips ages below 58 and ages whose month-end date is not after now, so ages
					// already past are left out.
					if (alter >= 58 && tempCal.getTime().after(new Date()))
					{
						Altersentwicklung alterentwicklung = altersentwicklungList.get(alter);
						
						// The pension and capital rows share one layout and the same title, date
						// and percentage text; they differ only in the value shown.
						View renteView = layoutInflater.inflate(R.layout.altersruecktritt_list_entry,
							renteLayout, false);
						TextView renteTitleTextView = renteView.findViewById(R.id.alterruecktritt_title);
						TextView renteDetailTextView = renteView.findViewById(R.id.alterruecktritt_detail);
						TextView renteUwsTextView = renteView.findViewById(R.id.alterruecktritt_uws);
						TextView renteValueTextView = renteView.findViewById(R.id.alterruecktritt_value);
						
						renteTitleTextView.setText(String.format(Locale.getDefault(),
							getString(R.string.altersruecktritt_im_alter), alter));
						renteDetailTextView.setText(String.format(Locale.getDefault(),
							getString(R.string.altersruecktritt_am), simpleDateFormat.format(tempCal.getTime())));
						renteUwsTextView.setText(String.format(Locale.getDefault(), "*%s",
							NumberFormatters.getDecimalPercentFormatter().format(alterentwicklung.getUws())));
						renteValueTextView.setText(NumberFormatters.getIntegerFormatter().format(
							alterentwicklung.getRentealter()));
						
						renteLayout.addView(renteView);
						
						// renteLayout is passed only as the parent for layout parameters; with
						// attach false, the view is added to kapitalBezugLayout below.
						View kapitalView = layoutInflater.inflate(R.layout.altersruecktritt_list_entry,
							renteLayout, false);
						TextView kapitalTitleTextView = kapitalView.findViewById(R.id.alterruecktritt_title);
						TextView kapitalDetailTextView = kapitalView.findViewById(R.id.alterruecktritt_detail);
						TextView kapitalUwsTextView = kapitalView.findViewById(R.id.alterruecktritt_uws);
						TextView kapitalValueTextView = kapitalView.findViewById(R.id.alterruecktritt_value);
						
						kapitalTitleTextView.setText(String.format(Locale.getDefault(),
							getString(R.string.altersruecktritt_im_alter), alter));
						kapitalDetailTextView.setText(String.format(Locale.getDefault(),
							getString(R.string.altersruecktritt_am), simpleDateFormat.format(tempCal.getTime())));
						kapitalUwsTextView.setText(String.format(Locale.getDefault(), "*%s",
							NumberFormatters.getDecimalPercentFormatter().format(alterentwicklung.getUws())));
						kapitalValueTextView.setText(NumberFormatters.getIntegerFormatter().format(
							alterentwicklung.getKapitalsparalter()));
						
						kapitalBezugLayout.addView(kapitalView);
						
						// add dividers
						renteLayout.addView(createDividerView());
						kapitalBezugLayout.addView(createDividerView());
					}
				}
			}
			
			// Tab 0 is the pension list; any other tab shows the capital list.
			if (altersruecktrittTabLayout.getSelectedTabPosition() == 0)
			{
				renteLayout.setVisibility(View.VISIBLE);
				kapitalBezugLayout.setVisibility(View.GONE);
				AnalyticsLogger.logEvent(AnalyticsEvent.RetirementPensionSimulation);
			}
			else
			{
				renteLayout.setVisibility(View.GONE);
				kapitalBezugLayout.setVisibility(View.VISIBLE);
				AnalyticsLogger.logEvent(AnalyticsEvent.RetirementWithdrawalSimulation);
			}
		}
	}
	
	/**
	 * Builds a full-width line in the divider colour, with the height set in the divider dimension
	 * resource.
	 */
	private View createDividerView()
	{
		View view = new View(this);
		view.setBackgroundColor(ContextCompat.getColor(this, R.color.dividerColor));
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.altersruecktritt_grid_divider_height));
		view.setLayoutParams(layoutParams);
		return view;
	}
}
