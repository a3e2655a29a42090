/*
 * Shows a phone pension dashboard with personal figures, the latest interest rate, a
 * projected-capital chart, a list of articles, and buttons that open the calculator, check and
 * contact screens. Data arrives through loader callbacks started by DataManager.performRequest,
 * each under a fixed numeric ID that most callbacks destroy by that same ID once their result is
 * handled. reloadData starts the basic data, interest, config and article loads together; a
 * successful basic data result then starts the projection load, whose first result starts the
 * active-plans load. The fields these callbacks fill feed updateGui, updateLineChart, the contact
 * menu and the plan dialog, and choosing another plan clears the shown figures and runs reloadData
 * again.
 */
package ch.alredex.android.phone.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.Article;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Plan;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.helper.SelectionAlertDialogFragment;
import ch.alredex.android.helper.VersionHelper;
import ch.alredex.android.loader.ActivePlansLoader;
import ch.alredex.android.loader.AltersentwicklungProjeziertLoader;
import ch.alredex.android.loader.ArticleLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.ConfigValuesLoader;
import ch.alredex.android.loader.ZinswerteLoader;
import ch.alredex.android.phone.contact.ContactActivity;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;
import ch.alredex.android.phone.rechner.wefrechner.WefrechnerPhoneActivity;
import ch.alredex.android.phone.thementools.ToolsThemenDetailActivity;
import ch.alredex.android.phone.vorsorgecheck.VorsorgecheckPhoneActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the selection callback, so the plan dialog opened from changePlanButton reports the
 * chosen plan's oid back to onSelection.
 */
public class DashboardPhoneFragment extends Fragment implements SelectionAlertDialogFragment.SelectionAlertCallback {
    private TextView userNameTextView;
    private TextView companyNameTextView;
    private TextView altersguthabenTextView;
    private TextView zinsTextView;
    private TextView ahvJahreslohnTextView;
    private TextView renteTextView;
    private ImageButton vorsorgecheckButton;
    private LinearLayout errorView;
    private TextView errorLabel;
    private Button changePlanButton;
    private TextView planTextView;
    /**
     * Last successful basic data result, null until the first load succeeds; it is kept across
     * reloads and plan changes, and updateGui and the contact menu check it before use.
     */
    private BasicData basicData;
    /**
     * Projected capital keyed first by interest rate, matched with exact Double equality, then by
     * year; set to null when the projection load returns no result, which makes updateLineChart
     * clear the chart.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungProjeziert;
    private LineChart lineChart;
    /**
     * Null until the active-plans load first succeeds; while it is null, each finished projection
     * load requests the plans, and once it is set that callback only toggles changePlanButton.
     */
    private List<Plan> activePlans;
    private ListView articleListView;
    /**
     * Created on the first article result and reused afterwards, so later results replace its
     * contents instead of attaching a new adapter.
     */
    private ArticleListAdapter articleListAdapter;
    /**
     * Whole map from the config values loader; only the contact menu reads it, looking for the
     * general.contact entry.
     */
    private Map<String, Object> configValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_phone, container, false);
        // Without this call the fragment's onCreateOptionsMenu is not called and the contact item
        // never appears.
        setHasOptionsMenu(true);

        userNameTextView = view.findViewById(R.id.dashboard_name);
        companyNameTextView = view.findViewById(R.id.dashboard_company_name);
        altersguthabenTextView = view.findViewById(R.id.dashboard_altersguthaben);
        zinsTextView = view.findViewById(R.id.dashboard_zins);
        ahvJahreslohnTextView = view.findViewById(R.id.dashboard_ahv_jahreslohn);
        renteTextView = view.findViewById(R.id.dashboard_rente);
        planTextView = view.findViewById(R.id.dashboard_plan_title);
        changePlanButton = view.findViewById(R.id.dashboard_change_plan);
        lineChart = view.findViewById(R.id.dashboard_line_chart);
        vorsorgecheckButton = view.findViewById(R.id.dashboard_vorsorgecheck);

        Button einkaufsrechnerButton = view.findViewById(R.id.dashboard_einkaufsrechner);
        Button wefrechnerButton = view.findViewById(R.id.dashboard_wefrechner);
        Button renteOderKapitalButton = view.findViewById(R.id.dashboard_rente_oder_kapital);
        Button tutorialVideoButton = view.findViewById(R.id.dashboard_tutorial_video);
        errorView = view.findViewById(R.id.dashboard_error_view);
        errorLabel = view.findViewById(R.id.dashboard_error_label);
        Button tryAgainButton = view.findViewById(R.id.dashboard_try_again);
        TextView versionTextView = view.findViewById(R.id.dashboard_version);
        articleListView = view.findViewById(R.id.dashboard_listview);

        versionTextView.setText(VersionHelper.INSTANCE.versionLabel(getActivity()));

        // Stays hidden until a loaded plan list holds more than one plan.
        changePlanButton.setVisibility(View.GONE);
        changePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists activePlans and passes this fragment as the callback, so the picked plan's
                // oid arrives in onSelection.
                SelectionAlertDialogFragment.createSelectionFragment(activePlans, "", getString(R.string.login_plan_title), "", DashboardPhoneFragment.this).showAllowingStateLoss(getActivity().getSupportFragmentManager(), "ACTIVE_PLAN_SELECTION");
            }
        });
        vorsorgecheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vorsorgeCheckIntent = new Intent(getActivity(), VorsorgecheckPhoneActivity.class);
                startActivity(vorsorgeCheckIntent);
            }
        });
        // Hides the error view and repeats the four initial loads via reloadData.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        einkaufsrechnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent einkaufsrechnerIntent = new Intent(getActivity(), EinkaufsrechnerPhoneActivity.class);
                startActivity(einkaufsrechnerIntent);
            }
        });
        wefrechnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wefrechnerIntent = new Intent(getActivity(), WefrechnerPhoneActivity.class);
                startActivity(wefrechnerIntent);
            }
        });
        renteOderKapitalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent renteOderKapitalIntent = new Intent(getActivity(), RenteOderKapitalActivity.class);
                startActivity(renteOderKapitalIntent);
            }
        });
        tutorialVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videoIntent = new Intent(getActivity(), DashboardVideoActivity.class);
                startActivity(videoIntent);
            }
        });
        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guarded against a null item before its title and HTML are handed to the detail
                // screen as extras.
                Article article = articleListAdapter.getItem(position);
                if (article != null) {
                    Intent aktuellesIntent = new Intent(getActivity(), ToolsThemenDetailActivity.class);
                    aktuellesIntent.putExtra("title", article.getTitle());
                    aktuellesIntent.putExtra("htmlString", article.getHtmlString());
                    startActivity(aktuellesIntent);
                }
            }
        });
        // Chart styling is applied before any load, so the loading text shows as the no-data text
        // until the projection arrives.
        configureLineChart();
        reloadData();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dashboard_menu, menu);
    }

    /**
     * Only the contact item is handled; the contact extras come from the advisor in basic data,
     * else the config entry, else the built-in strings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_contact) {
            Intent intent = new Intent(getActivity(), ContactActivity.class);

            // The advisor's details are used only when both email and phone are present and
            // non-empty; if either is missing, the general contact is used instead.
            if (basicData != null && basicData.getBetreuerEmail() != null && !basicData.getBetreuerEmail().isEmpty() && basicData.getBetreuerTel() != null && !basicData.getBetreuerTel().isEmpty()) {
                intent.putExtra("contactName", "");
                intent.putExtra("contactTel", (basicData != null && basicData.getBetreuerTel() != null) ? basicData.getBetreuerTel() : "");
                intent.putExtra("contactMail", (basicData != null && basicData.getBetreuerEmail() != null) ? basicData.getBetreuerEmail() : "");
            } else if (configValues != null && configValues.containsKey("general.contact")) {
                String generalContact = (String) configValues.get("general.contact");
                try {
                    JSONObject jsonObject = new JSONObject(generalContact);
                    intent.putExtra("contactName", "");
                    intent.putExtra("contactTel", jsonObject.has("tel") ? jsonObject.getString("tel") : "");
                    intent.putExtra("contactMail", jsonObject.has("mail") ? jsonObject.getString("mail") : "");
                } catch (JSONException e) {
                    intent.putExtra("contactName", "");
                    intent.putExtra("contactTel", getString(R.string.general_contact_phone));
                    intent.putExtra("contactMail", getString(R.string.general_contact_email));
                }
            } else {
                // Reached when neither advisor details nor a config entry exist, for example when
                // the contact item is tapped before config values have loaded.
                intent.putExtra("contactName", "");
                intent.putExtra("contactTel", getString(R.string.general_contact_phone));
                intent.putExtra("contactMail", getString(R.string.general_contact_email));
            }

            // A null foundation name becomes an empty extra rather than a missing one.
            if (basicData != null && basicData.getStiftungName() != null) {
                intent.putExtra("foundationName", basicData.getStiftungName());
            } else {
                intent.putExtra("foundationName", "");
            }
            // The bank, IBAN and account-holder lines are filled into their format strings from
            // basic data; without basic data, all three extras are empty strings.
            if (basicData != null) {
                intent.putExtra("bankText", String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_title), basicData.getBank()));
                intent.putExtra("ibanText", String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_iban), basicData.getIban()));
                intent.putExtra("kontoInhaberText", String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_kontoinhaber), basicData.getStiftungName()));
            } else {
                intent.putExtra("bankText", "");
                intent.putExtra("ibanText", "");
                intent.putExtra("kontoInhaberText", "");
            }
            startActivity(intent);
            return true;
        }
        // Any other menu item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates GUI with loaded data
     */
    private void updateGui() {
        // isAdded guards against loader results that arrive after the fragment is detached, when
        // getString would throw.
        if (basicData != null && isAdded()) {
            userNameTextView.setText(basicData.getVorname() + " " + basicData.getName());
            companyNameTextView.setText(basicData.getArbeitgeber());
            // The plan name comes from DataManager's selected plan rather than basicData, so a
            // selected plan must already be set when basic data arrives.
            planTextView.setText(String.format(Locale.getDefault(), getString(R.string.dashboard_plan), DataManager.getInstance().getSelectedPlan().getName()));
            altersguthabenTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
            ahvJahreslohnTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet()));
            renteTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getRenteAlter()));
            // Shown only once figures are present; onSelection hides it again while the next plan
            // loads.
            vorsorgecheckButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Basic Data Loader Callback
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
            return new BasicDataLoader(getActivity(), true);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {
            // A null result counts as failure: the exception goes to ErrorHandler, and the error
            // view appears only when handleException returns true.
            if (data.getResult() != null) {
                basicData = data.getResult();
                updateGui();

                // The projection is requested only after basic data succeeded, because
                // updateLineChart needs basicData's savings rate to pick the current-rate series.
                if (isAdded()) {
                    LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>(1);
                    // This ID is the one the projection callback destroys when it finishes.
                    callbacks.put(547452, altersentwicklungProjeziertCallback);
                    DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
                }
            } else if (ErrorHandler.handleException(getActivity(), data.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
            // Runs on both the success and failure paths, removing the loader registered under
            // this ID in reloadData.
            getActivity().getSupportLoaderManager().destroyLoader(632325);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {
        }
    };

    /**
     * Altersentwicklung projeziert Loader Callback
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungProjeziertCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int id, Bundle args) {
            return new AltersentwicklungProjeziertLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> data) {
            // A null result clears the stored projection, so the chart below is cleared rather
            // than showing the old plan's curves.
            if (data.getResult() != null) {
                altersentwicklungProjeziert = data.getResult();
            } else {
                altersentwicklungProjeziert = null;
            }
            // The chart is redrawn before the plan handling below, whichever branch follows.
            updateLineChart();
            // After a reload or plan change activePlans is already set, so no new plan request is
            // made; for example, three plans make the button visible and one plan hides it.
            if (activePlans == null) {
                LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>(1);
                // Destroyed again under this same ID in activePlansCallback.
                callbacks.put(85673454, activePlansCallback);
                if (isAdded()) {
                    DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
                }
            } else if (activePlans.size() > 1) {
                changePlanButton.setVisibility(View.VISIBLE);
            } else {
                changePlanButton.setVisibility(View.GONE);
            }
            // Destroys the loader under the ID used when basic data chained this request.
            getActivity().getSupportLoaderManager().destroyLoader(547452);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {
        }
    };

    /**
     * Active Plans Loader Callback
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>> activePlansCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<List<Plan>>> onCreateLoader(int id, Bundle args) {
            return new ActivePlansLoader(getActivity(), false);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Plan>>> loader, AsyncTaskLoaderResult<List<Plan>> data) {
            // A null result leaves activePlans unchanged, so if it is still null, the next
            // projection result requests the plans again.
            if (data.getResult() != null) {
                activePlans = data.getResult();
                if (data.getResult().size() > 1) {
                    changePlanButton.setVisibility(View.VISIBLE);
                } else {
                    changePlanButton.setVisibility(View.GONE);
                }
            }
            getActivity().getSupportLoaderManager().destroyLoader(85673454);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Plan>>> loader) {
        }
    };

    /**
     * Zinsdaten Callback
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>> zinsdatenCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Zinsdaten>> onCreateLoader(int id, Bundle args) {
            return new ZinswerteLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader, AsyncTaskLoaderResult<Zinsdaten> data) {
            // Reads the kto.zins entry and casts it to a map from year string to rate without a
            // check, so it relies on that shape.
            if (data.getResult() != null && data.getResult().getZinswerteBVG() != null) {
                Map<String, Double> zinsMap = (Map<String, Double>) data.getResult().getZinswerteBVG().get("kto.zins");

                // The year keys are copied into a list so they can be ordered before picking a
                // value.
                List<String> zinsYears = new ArrayList<>(zinsMap.keySet());

                // Sort years, newest first
                Collections.sort(zinsYears, new Comparator<String>() {
                    @Override
                    public int compare(String year1, String year2) {
                        // Keys are compared as integers, so they must be decimal year strings;
                        // numeric order puts 999 before 2024, whereas plain string order would put
                        // 2024 first.
                        return Integer.valueOf(Integer.parseInt(year1)).compareTo(Integer.valueOf(Integer.parseInt(year2)));
                    }
                });
                // Reversing the ascending order puts the newest year first for the scan below.
                Collections.reverse(zinsYears);
                // Cleared first, so the field stays empty when every year maps to null.
                zinsTextView.setText("");
                // Takes the newest year that has a value; with 2023 mapped to null and 2022 to
                // 0.01, the 2022 rate is shown.
                for (String year : zinsYears) {
                    if (zinsMap.get(year) != null) {
                        zinsTextView.setText(NumberFormatters.getOneDecimalPercentFormat().format(zinsMap.get(year)));
                        break;
                    }
                }
            }
            // Destroys the loader under the ID it was given in reloadData, whether or not a rate
            // was found.
            getActivity().getSupportLoaderManager().destroyLoader(64563);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader) {
        }
    };

    /**
     * Callback for the config values
     */
    private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
            return new ConfigValuesLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
            // Replaces any earlier map; it is read later, only when the contact item is tapped.
            configValues = data;
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> loader) {
        }
    };

    /**
     * Article Loader Callback
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>> articleCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<List<Article>>> onCreateLoader(int id, Bundle args) {
            return new ArticleLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Article>>> loader, AsyncTaskLoaderResult<List<Article>> data) {
            if (data.getResult() != null) {
                // Keeps only articles flagged for the phone dashboard, preserving the loader's
                // order.
                List<Article> filteredList = new ArrayList<>();
                for (Article article : data.getResult()) {
                    if (article.isShowOnPhoneDashboard()) {
                        filteredList.add(article);
                    }
                }
                // Reuses the adapter only when it exists and is attached to the list, clearing and
                // refilling it; otherwise a new adapter is built, and only while an activity is
                // available to serve as its context.
                if (articleListAdapter != null && articleListView.getAdapter() != null) {
                    articleListAdapter.clear();
                    articleListAdapter.addAll(filteredList);
                    articleListAdapter.notifyDataSetChanged();
                } else if (getActivity() != null) {
                    articleListAdapter = new ArticleListAdapter(getActivity(), filteredList);
                    articleListView.setAdapter(articleListAdapter);
                }
            } else if (articleListAdapter != null && isAdded()) {
                articleListAdapter.clear();
                articleListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Article>>> loader) {
        }
    };

    /**
     * (Re-)loads all relevant data
     */
    public void reloadData() {
        // Skipped when the fragment is not attached, since getActivity and its loader manager
        // would then be unavailable.
        if (isAdded()) {
            errorView.setVisibility(View.GONE);
            // The basic data and interest callbacks destroy their loaders by these same IDs; the
            // projection and plan loads are chained from basic data, so they are not in this
            // batch.
            LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>(4);
            callbacks.put(632325, basicDataCallback);
            callbacks.put(64563, zinsdatenCallback);
            callbacks.put(86576, configValuesCallback);
            callbacks.put(86576123, articleCallback);
            DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    private void configureLineChart() {
        lineChart.setNoDataText(getString(R.string.loading_data));
        lineChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        // An empty description text stops the chart from drawing its default description label.
        lineChart.getDescription().setText("");
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);
        // Dragging, zoom, scaling and tap highlighting are all off, so the chart is a static
        // picture.
        lineChart.setDragEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        // The extra bottom offset leaves room for the word-wrapped legend below the x-axis labels.
        lineChart.setExtraBottomOffset(30f);

        lineChart.getLegend().setEnabled(true);
        lineChart.getLegend().setTextSize(14f);
        lineChart.getLegend().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        lineChart.getLegend().setXEntrySpace(30f);
        lineChart.getLegend().setWordWrapEnabled(true);


        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        // Zero decimal digits, so year values such as 2035.0 are labelled 2035.
        lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(0));
        lineChart.getXAxis().setTextSize(12f);
        lineChart.getXAxis().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        lineChart.getAxisLeft().setDrawGridLines(true);
        // Alpha 51 of 255 draws the horizontal grid lines in black at about 20 percent opacity.
        lineChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, 51));
        lineChart.getAxisLeft().setGridLineWidth(1f);
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setTextSize(12f);
        lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        // The right axis is hidden entirely, leaving the left axis to carry the value labels.
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawLabels(false);
    }

    private void updateLineChart() {
        // Needs both an attached fragment and a projection; otherwise the chart is cleared, which
        // brings back the no-data text.
        if (isAdded() && altersentwicklungProjeziert != null) {
            List<Entry> tempKapitalSichtAktuellerZins = new ArrayList<>();
            List<Entry> tempKapitalSichtDefaultZins = new ArrayList<>();

            // The series stored under rate key 0.0 becomes the comparison line labelled with
            // dashboard_altersguthaben_ohne.
            Map<Integer, Altersentwicklung> defaultEntry = altersentwicklungProjeziert.get(0.0);
            if (defaultEntry != null) {
                List<Integer> years = new ArrayList<>(defaultEntry.keySet());
                // Years are sorted ascending because the line data set expects entries in
                // increasing x order.
                Collections.sort(years);
                for (Integer year : years) {
                    Altersentwicklung entry = defaultEntry.get(year);
                    // The y value is in thousands, so a capital of 250000 in a given year becomes
                    // the point (year, 250).
                    tempKapitalSichtDefaultZins.add(new Entry(Float.valueOf(year), (float) (entry.getKapitalsparalter() / 1000d)));
                }
            }

            // Looked up with the rate from basicData by exact Double equality, so a rate missing
            // from the map leaves this series empty.
            Map<Integer, Altersentwicklung> currentZinsEntry = basicData != null ? altersentwicklungProjeziert.get(basicData.getKapitalSparZins()) : null;
            if (currentZinsEntry != null) {
                List<Integer> years = new ArrayList<>(currentZinsEntry.keySet());
                Collections.sort(years);
                for (Integer year : years) {
                    Altersentwicklung entry = currentZinsEntry.get(year);
                    tempKapitalSichtAktuellerZins.add(new Entry(Float.valueOf(year), (float) (entry.getKapitalsparalter() / 1000d)));
                }
            }

            // basicData is set on this path because the projection load is only started from the
            // basic data callback after a successful result.
            String zinsPercent = NumberFormatters.getDecimalPercentFormatter().format(basicData.getKapitalSparZins());
            // The legend label is the format string filled with the current rate as a percentage.
            LineDataSet setComp1 = new LineDataSet(tempKapitalSichtAktuellerZins, String.format(Locale.getDefault(), getString(R.string.dashboard_altersguthaben_mit), zinsPercent));
            setComp1.setDrawCircles(false);
            setComp1.setDrawFilled(true);
            setComp1.setHighLightColor(Color.TRANSPARENT);
            setComp1.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            setComp1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            setComp1.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));

            LineDataSet setComp2 = new LineDataSet(tempKapitalSichtDefaultZins, getString(R.string.dashboard_altersguthaben_ohne));
            setComp2.setDrawCircles(false);
            setComp2.setDrawFilled(true);
            setComp2.setHighLightColor(Color.TRANSPARENT);
            setComp2.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            setComp2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            setComp2.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));

            List<ILineDataSet> dataSets = new ArrayList<>();

            // Each set is added only when it has entries, with the default-rate set first so the
            // current-rate fill is drawn after it.
            if (tempKapitalSichtDefaultZins.size() > 0) {
                dataSets.add(setComp2);
            }
            if (tempKapitalSichtAktuellerZins.size() > 0) {
                dataSets.add(setComp1);
            }
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            lineChart.setData(data);
            // The durations are in milliseconds, so 0 on x and 2 on y make the redraw effectively
            // instant.
            lineChart.animateXY(0, 2);
        } else {
            lineChart.clear();
        }
    }

    /**
     * The selection argument is the oid of the chosen plan, used below to find it in activePlans.
     */
    @Override
    public void onSelection(final String selection, String selectionText) {
        // INVISIBLE keeps the button's space while the new plan loads; the projection callback
        // shows it again because activePlans is then set.
        if (activePlans != null && activePlans.size() > 1) {
            changePlanButton.setVisibility(View.INVISIBLE);
        } else {
            changePlanButton.setVisibility(View.GONE);
        }

        // The previous plan's chart and figures are cleared so they do not stay on screen during
        // the reload; the name and company fields are left as they are.
        lineChart.clear();
        altersguthabenTextView.setText("");
        zinsTextView.setText("");
        ahvJahreslohnTextView.setText("");
        renteTextView.setText("");
        vorsorgecheckButton.setVisibility(View.GONE);

        // Guava's Iterables.find throws NoSuchElementException when no plan has this oid;
        // activePlans is non-null here because the dialog was built from it.
        Plan selectedPlan = Iterables.find(activePlans, new Predicate<Plan>() {
            @Override
            public boolean apply(Plan plan) {
                return plan != null && plan.getOid().equals(selection);
            }
        });

        // Set before reloadData so that updateGui, which reads the selected plan for the title,
        // shows the newly chosen plan.
        DataManager.getInstance().setSelectedPlan(selectedPlan);
        DataManager.getInstance().clearData(false, false);

        reloadData();
    }
}
