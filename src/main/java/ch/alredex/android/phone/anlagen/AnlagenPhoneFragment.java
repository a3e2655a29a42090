/*
 * Shows the investment figures on a phone screen: reloadData asks DataManager to run one loader
 * under id 3534677, and the callback receives either an AnlageData result or an exception. On
 * success the result is stored in anlageData, updateGui fills the key-figure texts and the rows of
 * manager logos, and the pager adapter gets the data so that any chart pages already built in the
 * ViewPager can be refreshed. On failure ErrorHandler decides whether the error view is shown; in
 * both cases the loader is destroyed afterwards. The adapter calls back into nextPage and
 * previousPage to move the pager.
 */
package ch.alredex.android.phone.anlagen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import ch.alredex.android.R;
import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Vermoegensverwalter;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AnlageDataLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnlagenPhoneFragment extends Fragment implements AnlagenPagerAdapter.PageChangeDelegate {

    /**
     * Handles the single load started by reloadData: a non-null result means success, and
     * otherwise the exception it carries goes to ErrorHandler.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>> anlageDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<AnlageData>> onCreateLoader(int id, Bundle args) {
            // Built on the activity, matching the activity's loader manager that reloadData hands
            // to DataManager.
            return new AnlageDataLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<AnlageData>> loader, AsyncTaskLoaderResult<AnlageData> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            // anlageData must be set before updateGui, which returns at once when it is still
            // null.
            if (data.getResult() != null) {
                anlageData = data.getResult();
                updateGui();

                // The adapter gets the data before the visible pages are refreshed through it
                // below.
                pagerAdapter.setAnlageData(data.getResult());

                // findViewWithTag returns null for pages the ViewPager has not created yet, so
                // each chart or title is updated only if its page currently exists.
                PieChart portfolioPieChart = viewPager.findViewWithTag("PORTFOLIO_CHART");
                PieChart waehrungenChart = viewPager.findViewWithTag("WAEHRUNGEN_CHART");
                ScatterChart scatterChart = viewPager.findViewWithTag("RISIKO_RENDITE_CHART");
                LineChart jahresrenditeLineChart = viewPager.findViewWithTag("JAHRESRENDITE_CHART");
                TextView noDataTextView = viewPager.findViewWithTag("JAHRESRENDITE_NO_DATA");
                TextView portfolioTitle = viewPager.findViewWithTag("PORTFOLIO_TITLE");
                TextView waehrungenTitle = viewPager.findViewWithTag("WAEHRUNGEN_TITLE");

                if (portfolioPieChart != null) {
                    pagerAdapter.updatePortfolioPieChart(portfolioPieChart);
                }

                if (waehrungenChart != null) {
                    pagerAdapter.updateWaehrungenChart(waehrungenChart);
                }

                if (scatterChart != null) {
                    pagerAdapter.updateScatterChart(scatterChart);
                }

                if (jahresrenditeLineChart != null && noDataTextView != null) {
                    pagerAdapter.updateJahresrenditeLineChartData(jahresrenditeLineChart, noDataTextView);
                }

                if (portfolioTitle != null) {
                    // Both titles use the key-figure reference date taken from the newly stored
                    // anlageData.
                    portfolioTitle.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_portfolio_per), anlageData.getKennzahlen().getStichtag()));
                }

                if (waehrungenTitle != null) {
                    waehrungenTitle.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_waehrungen_per), anlageData.getKennzahlen().getStichtag()));
                }

            } else {
                // The error view is only shown when ErrorHandler reports the exception as handled,
                // and its label gets the text ErrorHandler supplies.
                if (ErrorHandler.handleException(getActivity(), data.getException())) {
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }
            // Uses the same id that reloadData registers, so the finished loader is removed from
            // the activity's loader manager after every result, whether it succeeded or failed.
            getActivity().getSupportLoaderManager().destroyLoader(3534677);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<AnlageData>> loader) {
        }
    };

    /**
     * Last successful result; stays null until the first load succeeds and is read by updateGui
     * and the chart titles.
     */
    private AnlageData anlageData;

    private ViewPager viewPager;
    private AnlagenPagerAdapter pagerAdapter;
    private TextView csPkIndexTextView;
    private TextView renditePerTextView;
    private TextView jahresrenditeTextView;
    private TextView poolTextView;
    private TextView poolPerTextView;
    private TextView deckungsgradTextView;
    private TextView anlagevolumenTextView;
    private TextView verwaltungskostenTextView;
    private TextView schwankungsreservenTextView;
    private LinearLayout errorView;
    private TextView errorLabel;
    private LinearLayout vermoegensverwalterLayout;
    /**
     * Pattern dd.MM.yyyy, used to order the performance keys by date; it is created in
     * onCreateView before the first load is started.
     */
    private SimpleDateFormat simpleDateFormat;

    public AnlagenPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anlagen_phone, container, false);

        // Must exist before reloadData below, because the loaded result is sorted with it in
        // updateGui.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        viewPager = view.findViewById(R.id.anlagen_viewpager);
        TabLayout indicator = view.findViewById(R.id.anlagen_viewpager_indicator);
        renditePerTextView = view.findViewById(R.id.anlagen_rendite_per);
        jahresrenditeTextView = view.findViewById(R.id.anlage_jahresrendite_value);
        csPkIndexTextView = view.findViewById(R.id.anlage_cs_pk_index);
        poolTextView = view.findViewById(R.id.anlagen_kennzahlen_pool);
        poolPerTextView = view.findViewById(R.id.anlagen_kennzahlen_per);
        deckungsgradTextView = view.findViewById(R.id.anlagen_kennzahlen_deckungsgrad);
        anlagevolumenTextView = view.findViewById(R.id.anlagen_kennzahlen_anlagevolumen);
        verwaltungskostenTextView = view.findViewById(R.id.anlagen_kennzahlen_verwaltungskosten);
        schwankungsreservenTextView = view.findViewById(R.id.anlagen_kennzahlen_schwankungsreserven);
        vermoegensverwalterLayout = view.findViewById(R.id.anlagen_vermoegensverwalter_layout);
        errorView = view.findViewById(R.id.anlagen_error_view);
        errorLabel = view.findViewById(R.id.anlagen_error_label);
        Button reloadButton = view.findViewById(R.id.anlagen_try_again);

        indicator.setupWithViewPager(viewPager);
        // The fragment passes itself as the PageChangeDelegate, so the adapter's pages can turn
        // the pager through nextPage and previousPage.
        pagerAdapter = new AnlagenPagerAdapter(getActivity(), this);
        viewPager.setAdapter(pagerAdapter);

        // Each time the view is created, a new request is started.
        reloadData();

        reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
        });

        return view;
    }

    /**
     * Does nothing while the fragment is not attached, since it needs the activity for the loader
     * manager and as context.
     */
    public void reloadData() {
        if (isAdded()) {
            // Any earlier error is hidden before the retry; a new failure shows it again in
            // onLoadFinished.
            errorView.setVisibility(View.GONE);

            // Maps the loader id to its callback; the id has to match the one destroyed in
            // onLoadFinished.
            LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacks = new LongSparseArray<>();
            loaderCallbacks.put(3534677L, anlageDataCallback);

            DataManager.getInstance().performRequest(loaderCallbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    private void updateGui() {
        // Needs at least one performance entry, because the newest key is read below without a
        // further check.
        if (anlageData == null || anlageData.getPerformances().size() <= 0 || !isAdded()) {
            return;
        }

        // The key set is copied into a list so it can be sorted.
        List<String> keys = new ArrayList<>(anlageData.getPerformances().keySet());
        // newest date first
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                // Parsing both keys on every comparison means that when either key fails to parse,
                // the pair counts as equal and keeps no defined order.
                try {
                    Date date1 = simpleDateFormat.parse(object1);
                    Date date2 = simpleDateFormat.parse(object2);
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // After the sort, index 0 holds the newest date, so the label and the value both come from
        // the most recent performance.
        renditePerTextView.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_rendite_per), keys.get(0)));
        // The stored figure is scaled by 1/100 before the percent formatter is applied, so for
        // example 3.5 becomes 0.035; only values above zero get an explicit plus sign, and zero or
        // negative values get none.
        double valueRendite = anlageData.getPerformances().get(keys.get(0)).getAktuell() / 100.0;
        String signRendite = valueRendite > 0.0 ? "+" : "";
        jahresrenditeTextView.setText(String.format(Locale.getDefault(), "%1$s%2$s", signRendite, NumberFormatters.getDecimalPercentFormatter().format(valueRendite)));

        double value = anlageData.getKennzahlen().getBvgIndexValue() / 100.0;
        String indexSource = anlageData.getKennzahlen().getBvgIndexSource();
        // A "Benchmark" source is shown with its own name in front of the value; any other source
        // fills the string resource with "Bvg" removed from its name, so a source such as "Bvg40"
        // is passed as "40".
        if (indexSource.equals("Benchmark")) {
            csPkIndexTextView.setText(String.format(Locale.getDefault(), "%1$s %2$s", indexSource, NumberFormatters.getDecimalPercentFormatter().format(value)));
        } else {
            csPkIndexTextView.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_cs_pk_index), indexSource.replace("Bvg", ""), NumberFormatters.getDecimalPercentFormatter().format(value)));
        }

        poolTextView.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_kennzahlen_pool), anlageData.getKennzahlen().getPoolName()));
        poolPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_per), anlageData.getKennzahlen().getStichtag()));
        // Coverage ratio, management costs and fluctuation reserve target are also scaled by 1/100
        // before they are formatted as percentages.
        deckungsgradTextView.setText(NumberFormatters.getPercentFormatter().format(anlageData.getKennzahlen().getDeckungsgrad() / 100.0));
        // The volume is shown in millions: 1,250,000,000 is divided to 1250.0 before the integer
        // formatter and the CHF string resource are applied.
        anlagevolumenTextView.setText(String.format(Locale.getDefault(), getString(R.string.anlagen_chf), NumberFormatters.getIntegerFormatter().format(anlageData.getKennzahlen().getAnlageVolumen() / 1000000.0)));
        verwaltungskostenTextView.setText(NumberFormatters.getDecimalPercentFormatter().format(anlageData.getKennzahlen().getVermoegensverwaltungskosten() / 100.0));
        schwankungsreservenTextView.setText(NumberFormatters.getDecimalPercentFormatter().format(anlageData.getKennzahlen().getZielWertschwankungsreserven() / 100.0));

        // logos are laid out in rows of three
        LinearLayout linearLayout = new LinearLayout(getActivity());
        // Logo rows from an earlier load are cleared first, so a reload does not add a second set.
        vermoegensverwalterLayout.removeAllViews();
        int groupCount = 0;
        // Reversing a copy shows the managers in the opposite order to the data, while the list
        // returned by the data object stays unchanged.
        List<Vermoegensverwalter> verwalter = new ArrayList<>(anlageData.getVermoegensverwalter());
        Collections.reverse(verwalter);
        for (Vermoegensverwalter single : verwalter) {
            // A new row starts every third counted entry. Because the counter is zero before the
            // first entry, the first row is always created here, and the row made before the loop
            // is only the target of the weight sum fix when the list is empty. A row left empty by
            // a skipped entry takes the next entry instead.
            if (groupCount % 3 == 0 && (linearLayout.getParent() == null || linearLayout.getChildCount() > 0)) {
                linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Each row has a fixed logo height and a weight sum of 3, so every entry with
                // weight 1 takes a third of the width.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.vermoegensverwalter_logo_height));
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setWeightSum(3.0f);
                // The margins are set after setLayoutParams but still apply, because the row keeps
                // this same params object.
                linearLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                linearLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                vermoegensverwalterLayout.addView(linearLayout);
            }
            try {
                // The logo field is Base64 and may hold either image bytes or plain text.
                byte[] encodedByte = Base64.decode(single.getLogo(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodedByte, 0, encodedByte.length);
                // decodeByteArray gives null for bytes it cannot read as an image, which sends the
                // entry to the text branch.
                if (bitmap != null) {
                    ImageView imageView = (ImageView)LayoutInflater.from(getActivity()).inflate(R.layout.anlagen_vermoegensverwalter_image_list_entry, linearLayout, false);
                    imageView.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                    layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                    layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                    layoutParams.topMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                    // Weight 1 against the row's weight sum makes each entry one share of the row
                    // width.
                    layoutParams.weight = 1.0f;
                    imageView.setLayoutParams(layoutParams);
                    linearLayout.addView(imageView);
                } else {
                    // not an image: show the decoded bytes as text instead
                    String text = new String(encodedByte, "UTF-8");
                    if (!text.isEmpty()) {
                        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.anlagen_vermoegensverwalter_text_list_entry, linearLayout, false);
                        textView.setText(text);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_horizontal);
                        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.vermoegensverwalter_logo_margin_vertical);
                        layoutParams.weight = 1.0f;
                        textView.setLayoutParams(layoutParams);

                        // A text entry switches its whole row to WRAP_CONTENT, so the text is not
                        // cut to the fixed logo height.
                        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        linearLayout.setLayoutParams(params);

                        linearLayout.addView(textView);
                    } else {
                        // Skipping here also skips groupCount++, so the next entry fills this slot
                        // and the grouping by three counts only shown entries.
                        continue;
                    }
                }
                // Only entries that were added to a row are counted; the count decides when a new
                // row starts and the weight of the last row.
                groupCount++;
            } catch (NullPointerException ex) {
                FirebaseCrashlytics.getInstance().log("Phone: Cannot parse Vermoegensverwalter Logo");
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (UnsupportedEncodingException ex) {
                FirebaseCrashlytics.getInstance().log("Phone: Cannot parse Vermoegensverwalter Logo");
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // The last row's weight sum is set to the number of entries it holds: with 4 shown entries
        // it holds 1 and gets weight sum 1, so that logo fills the full width, while with 6
        // entries the remainder is 0 and the sum stays 3.
        int newWeightSum = groupCount % 3;
        linearLayout.setWeightSum(newWeightSum != 0 ? newWeightSum : 3.0f);
        // A last row whose entries were all skipped is dropped.
        if (linearLayout.getChildCount() == 0) {
            vermoegensverwalterLayout.removeView(linearLayout);
        }
    }

    @Override
    public void nextPage() {
        // ViewPager limits the index to its page range, so at the last page this call leaves the
        // page unchanged.
        int currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage + 1);
    }

    @Override
    public void previousPage() {
        // At the first page the index -1 is limited to 0, and the pager stays on that page.
        int currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage - 1);
    }
}
