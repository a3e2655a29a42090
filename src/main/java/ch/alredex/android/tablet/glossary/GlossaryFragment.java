/*
 * Shows the glossary as a searchable, letter-grouped list next to a WebView that renders the HTML
 * of the tapped entry. onCreateView wires the views and listeners, then calls reloadData, which
 * hands glossaryCallback to DataManager under a fixed loader id. When the load finishes, the
 * callback creates or refreshes the GlossaryAdapter, or shows the error view. Text typed into the
 * search field goes to the adapter's filter. The adapter field stays null until the first
 * successful load.
 */
package ch.alredex.android.tablet.glossary;

import android.os.Bundle;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Glossar;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.OAuthWebViewClient;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.GlossaryLoader;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class GlossaryFragment extends Fragment {

	private ListView listView;
	private WebView webView;
	private LinearLayout noDataLayout;
	private SearchView searchView;
	private GlossaryAdapter adapter;

	private LinearLayout errorView;
	private TextView errorLabel;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_glossary, container, false);

		listView = root.findViewById(R.id.glossary_listview);
		webView = root.findViewById(R.id.glossary_webview);
		noDataLayout = root.findViewById(R.id.glossary_no_data_layout);
		searchView = root.findViewById(R.id.glossary_search_view);
		errorView = root.findViewById(R.id.glossary_error_view);
		errorLabel = root.findViewById(R.id.glossary_error_label);
		Button reloadButton = root.findViewById(R.id.glossary_try_again);

		webView.setWebViewClient(new OAuthWebViewClient(getContext()));
		webView.setWebChromeClient(new WebChromeClient());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows are Strings and are ignored; only entry rows change the web pane.
				if (adapter.getItem(position) instanceof Glossar) {
					Glossar glossar = (Glossar) adapter.getItem(position);
					if (glossar != null && glossar.getHtmlString() != null) {
						webView.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.GONE);
						// The HTML is Base64-encoded and passed with the "base64" encoding, so
						// characters such as '#' or '%' in the markup are not read as URL syntax
						// by loadData. An entry without HTML shows the no-data layout instead.
						webView.loadData(Base64.encodeToString(glossar.getHtmlString().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
						AnalyticsLogger.logEvent(AnalyticsEvent.GlossaryItemDisplay);
					} else {
						webView.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands the search field when any part of the SearchView is tapped, not just its
				// icon.
				searchView.setIconified(false);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already runs on every text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// adapter could be null if data isn't loaded yet or if we have a
				// connection error or if we have no data at all
				if (adapter != null) {
					adapter.filterData(newText);
				}
				return true;
			}
		});

		// reload Glossary
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadData();
			}
		});

		// load data
		reloadData();

		return root;
	}

	/**
	 * reloadData registers these callbacks under loader id 34902594, and onLoadFinished destroys
	 * that same id. Each reload therefore builds a new GlossaryLoader through onCreateLoader.
	 */
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Glossar>>> glossaryCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Glossar>>>() {

		@NonNull
		@Override
		public Loader<AsyncTaskLoaderResult<List<Glossar>>> onCreateLoader(int id, @Nullable Bundle args) {
			return new GlossaryLoader(getActivity());
		}

		@Override
		public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<List<Glossar>>> loader, @NonNull AsyncTaskLoaderResult<List<Glossar>> data) {
			// A result that arrives after the fragment left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			// A null result means the load failed, and its exception goes to ErrorHandler. The
			// error view and its text appear only when handleException returns true.
			if (data.getResult() != null) {
				// Refresh adapter when is already created and connected to listview
				if (adapter != null && listView.getAdapter() != null) {
					// Refreshes in place so the list keeps its adapter; setGlossaries does not
					// notify by itself, hence the explicit notifyDataSetChanged.
					adapter.setGlossaries(data.getResult());
					adapter.notifyDataSetChanged();
				}
				// If listView is not connected with Adapter connect them
				else if (getActivity() != null) {
					// Covers the first successful load, and any case where the list has no adapter
					// attached yet.
					adapter = new GlossaryAdapter(getActivity(), data.getResult());
					listView.setAdapter(adapter);
				}
				// The new data is grouped without any query, so the search field is collapsed to
				// match the unfiltered list.
				searchView.setIconified(true);
			} else {
				if (ErrorHandler.handleException(getActivity(), data.getException())) {
					errorView.setVisibility(View.VISIBLE);
					errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
				}
			}
			// The loader is destroyed after each result so the next reloadData starts a fresh
			// load.
			getActivity().getSupportLoaderManager().destroyLoader(34902594);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<List<Glossar>>> loader) {
		}
	};

	/**
	 * Reload the glossary data
	 */
	public void reloadData() {
		// getActivity() is dereferenced below, so a fragment that is not attached returns early.
		if (!isAdded()) {
			return;
		}

		// Hides any earlier error before a new attempt, including one started from the try-again
		// button.
		errorView.setVisibility(View.GONE);

		// The id put here must match the one destroyed in onLoadFinished, or the next reload would
		// not start a fresh loader.
		LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksLongSparseArray = new LongSparseArray<>();
		loaderCallbacksLongSparseArray.put(34902594, glossaryCallback);
		DataManager.getInstance().performRequest(loaderCallbacksLongSparseArray, getActivity().getSupportLoaderManager(), getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause to the WebView so it pauses with the fragment; onResume below resumes
		// it.
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
}
