/*
 * Shows two lists: a fixed list of four tools, each opening its own activity, and a list of topic
 * articles fetched through a loader. onCreateView wires both lists and the retry button, then
 * calls reloadData. reloadData hides the error view and passes articleCallback to DataManager
 * under loader id 4867435. When loading ends, articleCallback either installs a new ThemenAdapter
 * with the articles or shows the error view, and then destroys that loader. Tapping an article
 * opens its HTML in WebViewDialogFragment.
 */
package ch.alredex.android.tablet.toolsthemen;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Article;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.loader.ArticleLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;
import ch.alredex.android.tablet.rechner.wefrechner.WefrechnerActivity;
import ch.alredex.android.tablet.vorsorgecheck.VorsorgecheckActivity;

import java.util.List;

public class ThemenToolsFragment extends Fragment {

    private ListView themenListView;
    private LinearLayout errorView;
    private TextView errorLabel;
    /**
     * Assigned only when articles arrive, and replaced by a new instance on each successful load.
     */
    private ThemenAdapter themenAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tools_themen, container, false);

        themenListView = rootView.findViewById(R.id.themen_listview);
        ListView toolsListView = rootView.findViewById(R.id.tools_listview);
        errorView = rootView.findViewById(R.id.tools_themen_error_view);
        errorLabel = rootView.findViewById(R.id.tools_themen_error_label);
        Button tryAgainButton = rootView.findViewById(R.id.tools_themen_try_again);

        // Init tools adapter
        if (getActivity() != null) {
            // ToolsAdapter picks each row's content by position alone, so the position checks in
            // the click listener below must follow its order.
            toolsListView.setAdapter(new ToolsAdapter(getActivity()));
        }

        themenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = themenAdapter.getItem(position);
                if (article != null) {
                    WebViewDialogFragment.showWebViewDialogFragment(article.getHtmlString(), "",
                            "ARTICLE_TAG", getActivity().getSupportFragmentManager());
                    AnalyticsLogger.logEvent(AnalyticsEvent.TopicsItemDisplay);
                }
            }
        });

        toolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow ToolsAdapter's rows: 0 opens VorsorgecheckActivity, 1
                // EinkaufsrechnerActivity and 2 WefrechnerActivity. Any other position opens
                // RenteOderKapitalActivity.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), VorsorgecheckActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(getActivity(), EinkaufsrechnerActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(getActivity(), WefrechnerActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), RenteOderKapitalActivity.class);
                    startActivity(intent);
                }
            }
        });

        // A retry after an error takes the same path as the first load.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });


        // Perform request to fill content of themen part
        reloadData();

        return rootView;
    }

    public void reloadData() {
        // Skipped while the fragment is not attached, because both the loader manager and the
        // context come from its activity.
        if (isAdded()) {
            errorView.setVisibility(View.GONE);
            LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
            // This key must match the id that onLoadFinished destroys once a result arrives.
            callbacks.put(4867435L, articleCallback);
            DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    /**
     * Each load delivers a single AsyncTaskLoaderResult. A non-null result means success;
     * otherwise the carried exception decides what is shown.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>> articleCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>>() {
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<List<Article>>> onCreateLoader(int id, @Nullable Bundle args) {
            return new ArticleLoader(getActivity());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<List<Article>>> loader, AsyncTaskLoaderResult<List<Article>> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            if (data.getResult() != null) {
                if (getActivity() != null) {
                    // Article list returned
                    themenAdapter = new ThemenAdapter(getActivity(), data.getResult());
                    themenListView.setAdapter(themenAdapter);
                }
            } else {
                // Exception => check error
                if (ErrorHandler.handleException(getActivity(), data.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }
            // Removes the finished loader under the id registered in reloadData, for both success
            // and error, so it does not stay with the activity's loader manager.
            getActivity().getSupportLoaderManager().destroyLoader(4867435);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<List<Article>>> loader) {
        }
    };
}
