/*
 * Shows three panes on one phone screen, switched by tabs: a fixed list of tools, a list of
 * articles and a searchable glossary. Tapping an entry opens a calculator activity or the detail
 * screen. onCreateView binds the views, starts loading through reloadData and then attaches the
 * tab, search, retry and item-click listeners. Articles and glossary entries are fetched by
 * passing LoaderCallbacks, keyed by ID_ARTICLES and ID_GLOSSARIES, to DataManager.performRequest.
 * Each callback builds or refreshes its adapter on success, or shows its error view when
 * ErrorHandler asks for it, and then destroys its loader. themenAdapter and glossaryAdapter stay
 * null until their first successful load.
 */
package ch.alredex.android.phone.thementools;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Article;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Glossar;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.loader.ArticleLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.GlossaryLoader;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;
import ch.alredex.android.phone.rechner.wefrechner.WefrechnerPhoneActivity;
import ch.alredex.android.phone.vorsorgecheck.VorsorgecheckPhoneActivity;
import ch.alredex.android.tablet.glossary.GlossaryAdapter;
import ch.alredex.android.tablet.toolsthemen.ThemenAdapter;
import ch.alredex.android.tablet.toolsthemen.ToolsAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class ThemenToolsPhoneFragment extends Fragment {

    /**
     * These loader ids also serve as the keys in the callback maps given to DataManager. The
     * loaders run on the activity's shared LoaderManager, so the two values must differ from each
     * other and from any other loader id used in that activity.
     */
    private static final int ID_ARTICLES = 43534643;
    private static final int ID_GLOSSARIES = 45735;
    private ListView toolList;
    private ListView themenList;
    private RelativeLayout themenLayout;
    private ListView glossaryList;
    private RelativeLayout glossaryLayout;
    private SearchView glossarySearchView;
    private TabLayout tabLayout;
    /**
     * Stays null until the first successful article load and is replaced by a new adapter on every
     * later success.
     */
    private ThemenAdapter themenAdapter;
    private LinearLayout themenErrorView;
    private TextView themenErrorLabel;
    private LinearLayout glossaryErrorView;
    private TextView glossaryErrorLabel;
    /**
     * Created on the first successful glossary load and later updated in place, as long as the
     * list still holds an adapter.
     */
    private GlossaryAdapter glossaryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tools_themen_phone, container, false);

        toolList = view.findViewById(R.id.tools_themen_tools_list);
        themenList = view.findViewById(R.id.tools_themen_themen_list);
        themenLayout = view.findViewById(R.id.tools_themen_themen_layout);
        glossaryList = view.findViewById(R.id.tools_themen_glossary_list);
        glossaryLayout = view.findViewById(R.id.tools_themen_glossary_layout);
        glossarySearchView = view.findViewById(R.id.tools_themen_glossary_search_view);
        tabLayout = view.findViewById(R.id.tools_themen_tab_layout);
        themenErrorView = view.findViewById(R.id.tools_themen_themen_error_view);
        themenErrorLabel = view.findViewById(R.id.tools_themen_themen_error_label);
        Button themenRetryButton = view.findViewById(R.id.tools_themen_themen_try_again);
        glossaryErrorView = view.findViewById(R.id.tools_themen_glossary_error_view);
        glossaryErrorLabel = view.findViewById(R.id.tools_themen_glossary_error_label);
        Button glossaryRetryButton = view.findViewById(R.id.tools_themen_glossary_try_again);

        // This call needs themenErrorView and glossaryErrorView, so it must come after the
        // findViewById calls above. The callback fields it uses are already set, because field
        // initializers run when the fragment is constructed.
        reloadData();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab positions must match the tab order in the layout: 0 shows tools, 1 shows
                // topics and any other index shows the glossary. Each branch leaves exactly one
                // pane visible and logs the matching display event.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    toolList.setVisibility(View.VISIBLE);
                    themenLayout.setVisibility(View.GONE);
                    glossaryLayout.setVisibility(View.GONE);
                    AnalyticsLogger.logEvent(AnalyticsEvent.ToolsDisplay);
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    toolList.setVisibility(View.GONE);
                    themenLayout.setVisibility(View.VISIBLE);
                    glossaryLayout.setVisibility(View.GONE);
                    AnalyticsLogger.logEvent(AnalyticsEvent.TopicsDisplay);
                } else {
                    toolList.setVisibility(View.GONE);
                    themenLayout.setVisibility(View.GONE);
                    glossaryLayout.setVisibility(View.VISIBLE);
                    AnalyticsLogger.logEvent(AnalyticsEvent.GlossaryDisplay);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        glossarySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling; the
                // filtering has already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text typed before the first glossary load is not filtered, because no adapter
                // exists yet.
                if (glossaryAdapter != null) {
                    glossaryAdapter.filterData(newText);
                }
                return true;
            }
        });

        // Expand the search view when it is tapped
        glossarySearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false expands the view into its text field, so a tap anywhere on the
                // widget opens the search box.
                glossarySearchView.setIconified(false);
            }
        });

        themenRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the articles loader is requested here, so the glossary pane keeps whatever
                // state it has.
                themenErrorView.setVisibility(View.GONE);
                // LongSparseArray is keyed by long, so the int loader id is widened when it is
                // stored.
                LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                callbacks.put(ID_ARTICLES, articleCallback);
                DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
            }
        });

        glossaryRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the topics retry above, but requests only the glossary loader.
                glossaryErrorView.setVisibility(View.GONE);
                LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
                callbacks.put(ID_GLOSSARIES, glossaryCallback);
                DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
            }
        });

        // The row order of ToolsAdapter has to match the position checks in the tool click
        // listener below.
        toolList.setAdapter(new ToolsAdapter(getActivity()));
        themenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes directly into the current themenAdapter. An item that
                // resolves to null opens nothing.
                Article article = themenAdapter.getItem(position);
                if (article != null) {
                    Intent intent = new Intent(getActivity(), ToolsThemenDetailActivity.class);
                    intent.putExtra(ToolsThemenDetailActivity.TITLE, article.getTitle());
                    intent.putExtra(ToolsThemenDetailActivity.HTML_STRING, article.getHtmlString());
                    startActivity(intent);
                    AnalyticsLogger.logEvent(AnalyticsEvent.TopicsItemDisplay);
                }
            }
        });

        glossaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns Object, so only rows that are Glossar instances open a detail
                // screen; any other row is ignored.
                Object glossary = glossaryAdapter.getItem(position);
                if (glossary != null && glossary instanceof Glossar) {
                    Glossar glossar = (Glossar) glossary;
                    Intent intent = new Intent(getActivity(), ToolsThemenDetailActivity.class);
                    intent.putExtra(ToolsThemenDetailActivity.TITLE, glossar.getTitle());
                    intent.putExtra(ToolsThemenDetailActivity.HTML_STRING, glossar.getHtmlString());
                    startActivity(intent);
                    AnalyticsLogger.logEvent(AnalyticsEvent.GlossaryItemDisplay);
                }
            }
        });

        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 map to fixed activities, and every other position falls
                // through to the last branch. For example, position 3 opens
                // RenteOderKapitalActivity.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), VorsorgecheckPhoneActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(getActivity(), EinkaufsrechnerPhoneActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(getActivity(), WefrechnerPhoneActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), RenteOderKapitalActivity.class);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    /**
     * Requests articles and glossary in one performRequest call and hides both error views first.
     * When the fragment is not added, nothing is requested, because getActivity would not supply a
     * LoaderManager or context.
     */
    public void reloadData() {
        if (isAdded()) {
            themenErrorView.setVisibility(View.GONE);
            glossaryErrorView.setVisibility(View.GONE);
            LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
            callbacks.put(ID_ARTICLES, articleCallback);
            callbacks.put(ID_GLOSSARIES, glossaryCallback);
            DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    /**
     * Handles the single article load. On success it installs a fresh ThemenAdapter; on failure it
     * lets ErrorHandler decide whether the inline error view is shown.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>> articleCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>>() {

        @Override
        public Loader<AsyncTaskLoaderResult<List<Article>>> onCreateLoader(int i, Bundle bundle) {
            //Returns the loader
            return new ArticleLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Article>>> loader, AsyncTaskLoaderResult<List<Article>> articleAsyncTaskLoaderResult) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            // A null result marks a failed load, and in that case the exception is read instead.
            if (articleAsyncTaskLoaderResult.getResult() != null) {
                if (getActivity() != null) {
                    themenAdapter = new ThemenAdapter(getActivity(), articleAsyncTaskLoaderResult.getResult());
                    themenList.setAdapter(themenAdapter);
                }
            } else {
                // handleException returns whether the inline error view should be shown; when it
                // is, the label takes its text from getErrorText.
                boolean showErrorView = ErrorHandler.handleException(getActivity(), articleAsyncTaskLoaderResult.getException());
                if (showErrorView) {
                    themenErrorView.setVisibility(View.VISIBLE);
                    themenErrorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }
            // The loader is destroyed once its result has been handled, so a later request with
            // this id does not find this finished loader or its cached result.
            getActivity().getSupportLoaderManager().destroyLoader(ID_ARTICLES);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Article>>> loader) {

        }
    };

    /**
     * Works like articleCallback, except that an existing glossary adapter is updated in place
     * rather than replaced.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Glossar>>> glossaryCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Glossar>>>() {

        @Override
        public Loader<AsyncTaskLoaderResult<List<Glossar>>> onCreateLoader(int i, Bundle bundle) {
            //Returns the loader
            return new GlossaryLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Glossar>>> loader, AsyncTaskLoaderResult<List<Glossar>> glossarAsyncTaskLoaderResult) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            if (glossarAsyncTaskLoaderResult.getResult() != null) {
                // Both checks are needed because the field outlives the view. After onCreateView
                // runs again, glossaryList is a new ListView with no adapter, so a new adapter is
                // built and set, even though glossaryAdapter is non-null.
                if (glossaryAdapter != null && glossaryList.getAdapter() != null) {
                    glossaryAdapter.setGlossaries(glossarAsyncTaskLoaderResult.getResult());
                    glossaryAdapter.notifyDataSetChanged();
                } else {
                    if (getActivity() != null) {
                        glossaryAdapter = new GlossaryAdapter(getActivity(), glossarAsyncTaskLoaderResult.getResult());
                        glossaryList.setAdapter(glossaryAdapter);
                    }
                }
                // Unset input focus
                glossarySearchView.setIconified(true);
            } else {
                // As with articles, ErrorHandler decides whether the inline error view appears.
                boolean showErrorView = ErrorHandler.handleException(getActivity(), glossarAsyncTaskLoaderResult.getException());
                if (showErrorView) {
                    glossaryErrorView.setVisibility(View.VISIBLE);
                    glossaryErrorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }
            // Destroyed for the same reason as the article loader, after a success or a failure.
            getActivity().getSupportLoaderManager().destroyLoader(ID_GLOSSARIES);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Glossar>>> loader) {

        }
    };
}
