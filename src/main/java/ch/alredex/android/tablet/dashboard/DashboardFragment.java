/*
 * Shows a tablet dashboard for the signed-in member: personal and address data, key amounts, a
 * line chart of projected savings, a pie chart with figures from AnlageData, and a list of
 * articles and tools. onCreateView binds the views and calls reloadData, which hands five loader
 * callbacks to DataManager.performRequest. Each callback stores its result in a field and redraws
 * its own part of the screen. The basic data callback chains a request for the projection, and
 * that callback in turn requests the active plans once, so these three results arrive in that
 * order. A new plan choice, a changed address or the retry button each refresh state and run
 * reloadData again, and the menu offers logout and, when configured, a feedback email.
 */
package ch.alredex.android.tablet.dashboard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.AnlageData;
import ch.alredex.android.data.Article;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Performance;
import ch.alredex.android.data.Plan;
import ch.alredex.android.data.Zinsdaten;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.RenteOderKapitalActivity;
import ch.alredex.android.helper.SelectionAlertDialogFragment;
import ch.alredex.android.helper.VersionHelper;
import ch.alredex.android.helper.chartformatter.PercentValueFormatter;
import ch.alredex.android.loader.ActivePlansLoader;
import ch.alredex.android.loader.AltersentwicklungProjeziertLoader;
import ch.alredex.android.loader.AnlageDataLoader;
import ch.alredex.android.loader.ArticleLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.ConfigValuesLoader;
import ch.alredex.android.loader.SendAddressChangeLoader;
import ch.alredex.android.loader.SendEmailVerificationLoader;
import ch.alredex.android.loader.ZinswerteLoader;
import ch.alredex.android.tablet.profil.ChangeAddressDialogFragment;
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;
import ch.alredex.android.tablet.rechner.wefrechner.WefrechnerActivity;
import ch.alredex.android.tablet.toolsthemen.WebViewDialogFragment;
import ch.alredex.android.tablet.vorsorgecheck.VorsorgecheckActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives plan choices from SelectionAlertDialogFragment and new addresses from
 * ChangeAddressDialogFragment through the two implemented callbacks; both dialogs are given this
 * fragment as their target.
 */
public class DashboardFragment extends Fragment implements SelectionAlertDialogFragment.SelectionAlertCallback, ChangeAddressDialogFragment.AddressChangedChallback {
    /**
     * Each id keys one loader in the activity's support LoaderManager, which this fragment shares
     * with the activity. The values must stay distinct from each other and from any other loader
     * id used there, because the callbacks below destroy or restart loaders by these ids.
     */
    private static final int BASIC_DATA_LOADER_ID = 234324;
    private static final int ARTICLE_LOADER_ID = 4634543;
    private static final int ANLAGE_DATA_LOADER_ID = 58663247;
    private static final int VERIFICATION_MAIL_LOADER_ID = 45676456;
    private static final int ALTERSENTWICKLUNG_PROJEZIERT_LOADER_ID = 3456234;
    private static final int ACTIVE_PLANS_LOADER_ID = 3645322;
    private static final int CHANGE_ADDRESS_LOADER_ID = 79789878;
    private static final int ZINSWERTE_DATEN_LOADER_ID = 24523423;
    private static final int CONFIG_VALUES_LOADER_ID = 9876538;

    /**
     * Pattern dd.MM.yyyy in the device locale. It stamps the feedback email and parses the
     * performance keys in updatePieChart, so those keys must follow the same pattern to sort by
     * date.
     */
    private SimpleDateFormat simpleDateFormat;

    private TextView userNameTextView;
    private TextView companyNameTextView;
    private TextView privateAddressTextView;
    private TextView emailTextView;
    private TextView mobileTextView;
    private TextView altersguthabenTextView;
    private TextView zinsTextView;
    private TextView ahvJahreslohnTextView;
    private TextView renteTextView;
    private TextView planTextView;
    private Button changePlanButton;
    private Button inPruefung;
    private Button notVerified;
    private Button changeAddress;
    private ListView listView;
    private TabLayout tabLayout;
    private LinearLayout leistungsuebersichtLayout;
    private LinearLayout anlagenPortfolioLayout;
    private LineChart lineChart;
    private PieChart pieChart;
    private TextView renditePerTextView;
    private TextView renditeTextView;
    private TextView deckungsgradPerTextView;
    private TextView deckungsgradTextView;
    private LinearLayout legendeLayout;
    private LinearLayout errorView;
    private TextView errorLabel;

    private ImageButton vorsorgecheckButton;

    /**
     * Latest loader results. Each stays null until its callback has delivered, and the update
     * methods check for null before drawing.
     */
    private BasicData basicData;
    private AnlageData anlageData;
    /**
     * Projected values keyed by rate and then by year; updateLineChart reads the series under 0.0
     * and the series under the member's own rate.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungProjeziert;
    /**
     * Null until the active plans loader has delivered once. The projection callback uses that
     * null to load the plans only on the first pass, and onSelection searches this list for the
     * chosen oid.
     */
    private List<Plan> activePlans;
    /**
     * Created on the first successful article load and reused afterwards; the basic data and
     * config callbacks push their values into it only once it exists.
     */
    private DashboardListAdapter adapter;

    /**
     * Hold the address given to onAddressChanged. restartLoader is called with a null bundle, so
     * the address loader's onCreateLoader reads these fields instead.
     */
    private String newStreet;
    private String newPostfach;
    private String newPLZ;
    private String newOrt;
    private String newLand;
    private int newLandCd;
    private String validFrom;
    private String newEmailAddress;
    /**
     * Null until the config loader delivers; decides whether the feedback menu item is shown and
     * supplies its recipient address.
     */
    private Map<String, Object> configValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        // Inflated without attaching to the container; the returned view is attached by the
        // fragment machinery.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        userNameTextView = rootView.findViewById(R.id.dashboard_name);
        companyNameTextView = rootView.findViewById(R.id.dashboard_company_name);
        privateAddressTextView = rootView.findViewById(R.id.dashboard_privat_address);
        emailTextView = rootView.findViewById(R.id.dashboard_email);
        mobileTextView = rootView.findViewById(R.id.dashboard_phone);
        altersguthabenTextView = rootView.findViewById(R.id.dashboard_altersguthaben);
        zinsTextView = rootView.findViewById(R.id.dashboard_zins);
        ahvJahreslohnTextView = rootView.findViewById(R.id.dashboard_ahv_jahreslohn);
        renteTextView = rootView.findViewById(R.id.dashboard_rente);
        planTextView = rootView.findViewById(R.id.dashboard_plan_title);
        changePlanButton = rootView.findViewById(R.id.dashboard_change_plan);
        changeAddress = rootView.findViewById(R.id.dashboard_change_address);
        inPruefung = rootView.findViewById(R.id.dashboard_address_pruefung);
        notVerified = rootView.findViewById(R.id.dashboard_email_not_verified);

        listView = rootView.findViewById(R.id.dashboard_listview);
        tabLayout = rootView.findViewById(R.id.dashboard_tab_layout);
        leistungsuebersichtLayout = rootView.findViewById(R.id.dashboard_leistungsuebersicht_layout);
        anlagenPortfolioLayout = rootView.findViewById(R.id.dashboard_anlagenportfolio_layout);

        lineChart = rootView.findViewById(R.id.dashboard_line_chart);
        pieChart = rootView.findViewById(R.id.dashboard_pie_chart);

        renditePerTextView = rootView.findViewById(R.id.dashboard_rendite_per);
        renditeTextView = rootView.findViewById(R.id.dashboard_rendite);
        deckungsgradPerTextView = rootView.findViewById(R.id.dashboard_deckungsgrad_per);
        deckungsgradTextView = rootView.findViewById(R.id.dashboard_deckungsgrad);

        legendeLayout = rootView.findViewById(R.id.dashboard_legend_layout);

        TextView version = rootView.findViewById(R.id.dashboard_version);
        errorView = rootView.findViewById(R.id.dashboard_error_view);
        errorLabel = rootView.findViewById(R.id.dashboard_error_label);
        Button tryAgain = rootView.findViewById(R.id.dashboard_try_again);

        vorsorgecheckButton = rootView.findViewById(R.id.dashboard_vorsorgecheck);

        // Starts the data loads once every view the callbacks write into has been bound above.
        reloadData();

        version.setText(VersionHelper.INSTANCE.versionLabel(getActivity()));

        inPruefung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows an information dialog only; no loader is started from this button.
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_alert_title),
                        getString(R.string.profile_pending_alert_message),
                        getString(R.string.ok),
                        "PENDING_ADDRESS_ALERT",
                        getActivity().getSupportFragmentManager(), false);

            }
        });

        notVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers a resend action. The positive button uses restartLoader, so each press
                // sends a new request even when a loader with the same id still exists.
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_validation_title),
                        getString(R.string.profile_pending_validation_text),
                        getString(R.string.profile_pending_validation_resend),
                        getString(R.string.ok), "PENDING_VALIDATION_ALERT", getActivity().getSupportFragmentManager(), false, new MessageAlertDialogFragment.MessageAlertCallback() {
                    @Override
                    public void onPositiveResult() {
                        getActivity().getSupportLoaderManager().restartLoader(VERIFICATION_MAIL_LOADER_ID, null, emailVerificationCallback);
                    }
                });
            }
        });

        // Stays hidden until the active plans are known and more than one of them can be chosen.
        changePlanButton.setVisibility(View.GONE);
        changePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the cached activePlans to the dialog, which reports the chosen plan back
                // through onSelection on this fragment.
                SelectionAlertDialogFragment f = SelectionAlertDialogFragment.createSelectionFragment(activePlans, "", getString(R.string.login_plan_title), "", DashboardFragment.this);
                f.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "ACTIVE_PLAN_SELECTION");
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows leistungsuebersichtLayout, and every other position shows
                // anlagenPortfolioLayout, so exactly one of the two is visible.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    leistungsuebersichtLayout.setVisibility(View.VISIBLE);
                    anlagenPortfolioLayout.setVisibility(View.GONE);
                } else {
                    leistungsuebersichtLayout.setVisibility(View.GONE);
                    anlagenPortfolioLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Article entries open their HTML in a web view dialog, and the three tool types
                // start their activities. Any other entry type, such as FOUNDATION or CONTACT,
                // does nothing on click.
                DashboardListEntry entry = adapter.getItem(pos);
                if (entry != null && entry.article != null) {
                    WebViewDialogFragment.showWebViewDialogFragment(entry.article.getHtmlString(), "", "ARTICLE_TAG", getActivity().getSupportFragmentManager());
                } else if (entry != null && entry.type == DashboardListEntryType.EINKAUFS_TOOL) {
                    Intent intent = new Intent(getActivity(), EinkaufsrechnerActivity.class);
                    startActivity(intent);
                } else if (entry != null && entry.type == DashboardListEntryType.WEF_TOOL) {
                    Intent intent = new Intent(getActivity(), WefrechnerActivity.class);
                    startActivity(intent);
                } else if (entry != null && entry.type == DashboardListEntryType.RENTE_ODER_KAPITAL_TOOL) {
                    Intent intent = new Intent(getActivity(), RenteOderKapitalActivity.class);
                    startActivity(intent);
                }
            }
        });

        vorsorgecheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VorsorgecheckActivity.class);
                startActivity(intent);
            }
        });

        changeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current basicData to the dialog, which is still null if basic data has
                // not loaded yet. The result comes back through onAddressChanged.
                ChangeAddressDialogFragment.showChangeAddressDialogFragment(basicData, getActivity().getSupportFragmentManager(), DashboardFragment.this);
            }
        });

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reloadData hides the error view before requesting again; a repeated failure
                // shows it again from the basic data callback.
                reloadData();
            }
        });

        // Chart styling is set once here; the update methods only replace the data.
        configureLineChart();
        configurePieChart();

        return rootView;
    }

    /**
     * When the fragment becomes invisible, the four loaders of the first request are destroyed, so
     * the next request for these ids finds no existing loader. This method does not destroy the
     * projection, active plans or interest loaders.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && getActivity() != null) {
            getActivity().getSupportLoaderManager().destroyLoader(BASIC_DATA_LOADER_ID);
            getActivity().getSupportLoaderManager().destroyLoader(ANLAGE_DATA_LOADER_ID);
            getActivity().getSupportLoaderManager().destroyLoader(ARTICLE_LOADER_ID);
            getActivity().getSupportLoaderManager().destroyLoader(CONFIG_VALUES_LOADER_ID);
        }
    }

    /**
     * The feedback item is shown only when the config map holds the feedback address key.
     * configValuesCallback calls invalidateOptionsMenu, so this method runs again once the config
     * arrives.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dashboard_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_feedback);
        item.setVisible(configValues != null && configValues.containsKey("app.feedback.address"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            // Logout passes both the access token and the id token taken from the current AppAuth
            // state.
            AppAuth.getInstance().logout(getActivity(), AppAuth.getInstance().getAuthState().getAccessToken(), AppAuth.getInstance().getAuthState().getIdToken());
            return true;
        } else if (item.getItemId() == R.id.menu_feedback) {

            // ACTION_SENDTO with a bare mailto: URI matches only email apps. configValues is
            // non-null here because the item is visible only when the key exists.
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) configValues.get("app.feedback.address")});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));

            // Starts with a fallback text that has no version line. The try block replaces it with
            // the same header plus the app version when the package info can be read.
            String feedbackText = "R\u00fcckmeldung zur Applikation:<br/><br/>Hintergrundinformationen:<br/>";
            try {
                feedbackText = "R\u00fcckmeldung zur Applikation:<br/><br/>Hintergrundinformationen:<br/><b>AppVersion:</b> v"
                        + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
                        + "<br/>";
            } catch (PackageManager.NameNotFoundException e) {
                // the text is sent without the app version
            }
            // Device details and the current time are appended as HTML lines, each ending in a
            // break tag.
            feedbackText = feedbackText + "<b>Model Name:</b> " + Build.MODEL + "<br/>";
            feedbackText = feedbackText + "<b>Device:</b> " + Build.DEVICE + "<br/>";
            feedbackText = feedbackText + "<b>Brand:</b> " + Build.BRAND + "<br/>";
            feedbackText = feedbackText + "<b>Product:</b> " + Build.PRODUCT + "<br/>";
            feedbackText = feedbackText + "<b>Version SDK:</b> " + Build.VERSION.SDK_INT + "<br/>";
            feedbackText = feedbackText + "<b>Version Codename:</b> " + Build.VERSION.CODENAME + "<br/>";
            feedbackText = feedbackText + "<b>Datum/Zeit:</b> " + simpleDateFormat.format(new Date()) + "<br/>";
            // Plan lines are added only when DataManager has a selected plan.
            if (DataManager.getInstance().getSelectedPlan() != null) {
                feedbackText = feedbackText + "<b>POID:</b> " + DataManager.getInstance().getSelectedPlan().getOid() + "<br/>";
                feedbackText = feedbackText + "<b>POID:</b> " + DataManager.getInstance().getSelectedPlan().getName() + "<br/>";
            }

            // The plain-text extra gets the markup rendered by Html.fromHtml, while the HTML extra
            // gets the raw markup, so the receiving app can use either form.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(feedbackText));
            email.putExtra(Intent.EXTRA_HTML_TEXT, feedbackText);

            // When no email app matches, nothing is started and no analytics event is logged, yet
            // the item still counts as handled.
            if (email.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(email);
                AnalyticsLogger.logEvent(AnalyticsEvent.FeedbackDisplay);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the personal block from basicData and does nothing before basic data has loaded or
     * while the fragment is detached. It reads the name of DataManager's selected plan, so a plan
     * must be selected by the time this runs.
     */
    private void updateGui() {
        if (basicData != null && isAdded()) {
            userNameTextView.setText(basicData.getVorname() + " " + basicData.getName());
            companyNameTextView.setText(basicData.getArbeitgeber());

            planTextView.setText(String.format(Locale.getDefault(), getString(R.string.dashboard_plan), DataManager.getInstance().getSelectedPlan().getName()));

            // The address counts as missing if street, postal code or place is null or empty; the
            // address text is then hidden and the change button shown. Example: street and place
            // set but postal code empty takes this branch.
            if (basicData.getStrasse() == null || basicData.getStrasse().isEmpty() || basicData.getPlz() == null || basicData.getPlz().isEmpty() || basicData.getOrt() == null || basicData.getOrt().isEmpty()) {
                privateAddressTextView.setVisibility(View.GONE);
                changeAddress.setVisibility(View.VISIBLE);
                inPruefung.setVisibility(View.GONE);
            } else {
                privateAddressTextView.setVisibility(View.VISIBLE);
                changeAddress.setVisibility(View.GONE);
                String address = basicData.getStrasse() + "\n" + basicData.getPlz() + " " + basicData.getOrt();
                privateAddressTextView.setText(address);
            }

            // Runs after the address block, so it decides the final state of the pending button,
            // even in the missing-address case that hid it.
            if (basicData.isOpenAddressTask()) {
                inPruefung.setVisibility(View.VISIBLE);
            } else {
                inPruefung.setVisibility(View.GONE);
            }

            // A null or empty email shows a dash.
            if (basicData.getEmail() == null || basicData.getEmail().isEmpty()) {
                emailTextView.setText("-");
            } else {
                emailTextView.setText(basicData.getEmail());
            }

            if (basicData.getMobile().isEmpty()) {
                mobileTextView.setText("-");
            } else {
                mobileTextView.setText(basicData.getMobile());
            }

            // The not-verified button stays visible until basicData reports the email as verified;
            // tapping it offers a resend.
            if (basicData.isEmailVerified()) {
                notVerified.setVisibility(View.GONE);
            } else {
                notVerified.setVisibility(View.VISIBLE);
            }

            // All three amounts use the shared currency formatter.
            altersguthabenTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getAltersguthaben()));
            ahvJahreslohnTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet()));
            renteTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getRenteAlter()));

            // Shown only once basic data is present; onSelection hides it again while a new plan
            // loads.
            vorsorgecheckButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Hides the error view and hands five loaders (basic data, AnlageData, articles, config and
     * Zinsdaten) to DataManager.performRequest as an id-to-callback map. It does nothing while the
     * fragment has no activity. The projection and active plans loaders are not in this map
     * because the basic data and projection callbacks chain them.
     */
    public void reloadData() {
        if (getActivity() != null) {
            errorView.setVisibility(View.GONE);
            // The int loader ids widen to the long keys of the LongSparseArray.
            LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
            loaders.put(BASIC_DATA_LOADER_ID, basicDataCallback);
            loaders.put(ANLAGE_DATA_LOADER_ID, anlageDataCallback);
            loaders.put(ARTICLE_LOADER_ID, articleCallback);
            loaders.put(CONFIG_VALUES_LOADER_ID, configValuesCallback);
            loaders.put(ZINSWERTE_DATEN_LOADER_ID, zinsdatenCallback);
            DataManager.getInstance().performRequest(loaders, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    /**
     * Gives the line chart a fixed look: no zoom, drag or tap highlights, a legend for the two
     * series, year keys on the bottom x-axis and values only on the left y-axis.
     */
    private void configureLineChart() {
        // Shown until updateLineChart supplies data, and again after the chart is cleared.
        lineChart.setNoDataText(getString(R.string.loading_data));
        lineChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        lineChart.getDescription().setText("");
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);
        lineChart.setDragEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setExtraBottomOffset(30);

        lineChart.getLegend().setEnabled(true);
        lineChart.getLegend().setTextSize(14);
        lineChart.getLegend().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        lineChart.getLegend().setXEntrySpace(30);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        // Zero decimal digits, so year keys show as whole numbers.
        lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(0));
        lineChart.getXAxis().setTextSize(12);
        lineChart.getXAxis().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        lineChart.getAxisLeft().setDrawGridLines(true);
        // An alpha of 51 out of 255 draws the grid lines in black at 20 percent opacity.
        lineChart.getAxisLeft().setGridColor(ColorUtils.setAlphaComponent(Color.BLACK, 51));
        lineChart.getAxisLeft().setGridLineWidth(1);
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setTextSize(12);
        lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));

        // The right axis is kept but fully hidden, so only the left axis shows values.
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawLabels(false);
    }

    /**
     * The slice labels, the centre hole and the built-in legend are off; updatePieChart builds the
     * legend as separate views.
     */
    private void configurePieChart() {
        pieChart.setBackgroundColor(Color.TRANSPARENT);

        pieChart.setDrawHoleEnabled(false);
        pieChart.getDescription().setText("");
        pieChart.setDrawEntryLabels(false);

        pieChart.getLegend().setEnabled(false);
    }

    /**
     * Builds up to two series from altersentwicklungProjeziert, one under rate key 0.0 and one
     * under basicData's own savings rate. Each series has one point per year key, in ascending
     * order, with getKapitalsparalter in thousands as the value. Without projection data, or while
     * detached, the chart is cleared, which brings back the no-data text.
     */
    private void updateLineChart() {
        if (isAdded() && altersentwicklungProjeziert != null) {
            List<Entry> ersten = new ArrayList<>();
            List<Entry> zweiten = new ArrayList<>();

            // Lookups with a Double key need an exact match, so the map must contain exactly 0.0
            // and exactly the member's rate as keys.
            if (altersentwicklungProjeziert.get(0.0) != null) {
                Map<Integer, Altersentwicklung> altersentwicklungYearMap = altersentwicklungProjeziert.get(0.0);
                List<Integer> integers = new ArrayList<>(altersentwicklungYearMap.keySet());
                Collections.sort(integers);
                //noinspection Java8ReplaceForEachWithMethodReference
                for (Integer integer : integers) {
                    Altersentwicklung altersentwicklung = altersentwicklungYearMap.get(integer);
                    // Divides by 1000, so a balance of 250000 is plotted at 250.0.
                    ersten.add(new Entry(Float.valueOf(integer), (float) (altersentwicklung.getKapitalsparalter() / 1000.0)));
                }
            }
            // The second series needs basic data for the rate; without it only the first series
            // can be built.
            if (basicData != null && altersentwicklungProjeziert.get(basicData.getKapitalSparZins()) != null) {
                Map<Integer, Altersentwicklung> altersentwicklungYearMap = altersentwicklungProjeziert.get(basicData.getKapitalSparZins());
                List<Integer> integers = new ArrayList<>(altersentwicklungYearMap.keySet());
                Collections.sort(integers);
                //noinspection Java8ReplaceForEachWithMethodReference
                for (Integer integer : integers) {
                    Altersentwicklung altersentwicklung = altersentwicklungYearMap.get(integer);
                    zweiten.add(new Entry(Float.valueOf(integer), (float) (altersentwicklung.getKapitalsparalter() / 1000.0)));
                }
            }

            LineDataSet set1 = new LineDataSet(ersten, getString(R.string.dashboard_altersguthaben_ohne));
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setHighLightColor(Color.TRANSPARENT);
            set1.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            set1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor1));

            // The member's rate is formatted as a percentage into the legend label of the second
            // series.
            String formattedZins = NumberFormatters.getDecimalPercentFormatter().format(basicData.getKapitalSparZins());
            LineDataSet set2 = new LineDataSet(zweiten, String.format(Locale.getDefault(), getString(R.string.dashboard_altersguthaben_mit), formattedZins));
            set2.setDrawCircles(false);
            set2.setDrawFilled(true);
            set2.setHighLightColor(Color.TRANSPARENT);
            set2.setFillColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            set2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.altersChartColor2));

            List<ILineDataSet> list = new ArrayList<>();
            // A series with no points is left out, so the chart shows one line when only one key
            // matched and none when neither did.
            if (ersten.size() > 0) {
                list.add(set1);
            }
            if (zweiten.size() > 0) {
                list.add(set2);
            }
            LineData data = new LineData(list);
            data.setDrawValues(false);

            lineChart.setData(data);
            // Both durations are in milliseconds, so 0 and 2 make the redraw almost immediate.
            lineChart.animateXY(0, 2);
        } else {
            lineChart.clear();
        }
    }

    /**
     * Shows the newest performance figure, the Deckungsgrad with its Stichtag, and the
     * Anlagestrategie shares as pie slices with a matching legend. Nothing changes when AnlageData
     * is null, the fragment is detached or there are no performance entries, so the previous
     * content stays on screen.
     */
    private void updatePieChart() {
        if (anlageData != null && isAdded() && anlageData.getPerformances().size() > 0) {

            // Performance keys are date strings. Sorting them newest first lets dates.get(0) pick
            // the latest entry.
            List<String> dates = new ArrayList<>(anlageData.getPerformances().keySet());
            Collections.sort(dates, new Comparator<String>() {
                @Override
                public int compare(String date1, String date2) {
                    try {
                        // A key that fails to parse compares as equal to any other key, so its
                        // position is not set by date.
                        Date d1 = simpleDateFormat.parse(date1);
                        Date d2 = simpleDateFormat.parse(date2);
                        // reverse order
                        return d2.compareTo(d1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });

            renditePerTextView.setText(String.format(Locale.getDefault(), getString(R.string.dashboard_per), dates.get(0)));
            // divide by 100 to convert to percentage
            Performance p = anlageData.getPerformances().get(dates.get(0));
            // Example: an aktuell value of 4.5 becomes 0.045, which the one-decimal percent format
            // shows as 4.5 percent.
            renditeTextView.setText(NumberFormatters.getOneDecimalPercentFormat().format(p.getAktuell().doubleValue() / 100.0));
            // Deckungsgrad carries its own Stichtag, separate from the newest performance key; a
            // value of 105.0 becomes 1.05 before percent formatting.
            deckungsgradPerTextView.setText(String.format(Locale.getDefault(), getString(R.string.dashboard_per), anlageData.getKennzahlen().getStichtag()));
            // divide by 100 to convert to percentage
            deckungsgradTextView.setText(NumberFormatters.getPercentFormatter().format(anlageData.getKennzahlen().getDeckungsgrad() / 100.0));

            // Old legend rows are removed first, so a repeated load does not append a second set.
            legendeLayout.removeAllViews();
            List<PieEntry> entries = new ArrayList<>();
            // The same chartColors array colours both the legend rows and the data set below.
            int[] colors = getResources().getIntArray(R.array.chartColors);

            int i = 0;
            //noinspection Java8ReplaceForEachWithMethodReference
            for (String key : anlageData.getAnlagestrategie().keySet()) {
                // Each share is divided by 100, so 25.0 becomes a 0.25 slice, and the map key
                // becomes the slice label.
                entries.add(new PieEntry((float) (anlageData.getAnlagestrategie().get(key) / 100.0), key));

                View legend = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_anlagestrategie_legend_entry, legendeLayout, false);

                TextView text = legend.findViewById(R.id.dashboard_legende_text);

                text.setText(String.format(Locale.getDefault(), "%s %s", NumberFormatters.getPercentFormatter().format(anlageData.getAnlagestrategie().get(key) / 100.0), key));

                // Index modulo array length matches how the data set cycles the same colours, and
                // slices and rows are built in the same loop, so row i and slice i share a colour.
                // With five colours, the sixth entry reuses the first.
                legend.findViewById(R.id.dashboard_legende_color).setBackgroundColor(colors[i % colors.length]);
                legendeLayout.addView(legend);
                i++;
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(2);

            dataSet.setDrawValues(true);
            dataSet.setValueTextSize(12);
            dataSet.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.buttonTextColor));
            dataSet.setValueFormatter(new PercentValueFormatter());
            // A selection shift of 0 keeps touched slices from moving out of the pie.
            dataSet.setSelectionShift(0);
            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            pieChart.setData(data);
            pieChart.animateXY(0, 2);
        }
    }

    /**
     * Called by the plan dialog with the oid of the chosen plan. It first clears every
     * plan-specific figure and chart so the old plan's numbers are not shown while new ones load.
     * It then selects the matching plan in DataManager, clears the data and reloads.
     */
    @Override
    public void onSelection(final String selection, String selectedValue) {
        changePlanButton.setVisibility(View.GONE);

        lineChart.clear();
        pieChart.clear();
        renditePerTextView.setText("");
        renditeTextView.setText("");
        deckungsgradPerTextView.setText("");
        deckungsgradTextView.setText("");
        legendeLayout.removeAllViews();
        altersguthabenTextView.setText("");
        zinsTextView.setText("");
        ahvJahreslohnTextView.setText("");
        renteTextView.setText("");

        vorsorgecheckButton.setVisibility(View.GONE);

        // Iterables.find without a default throws NoSuchElementException when no plan has that
        // oid; the predicate skips null entries.
        Plan plan = Iterables.find(activePlans, new Predicate<Plan>() {
            @Override
            public boolean apply(Plan plan) {
                return plan != null && plan.getOid().equals(selection);
            }
        });
        DataManager.getInstance().setSelectedPlan(plan);
        // Runs after setSelectedPlan and before reloadData, so the new requests start from cleared
        // data for the new plan.
        DataManager.getInstance().clearData(false, false);

        reloadData();
    }

    /**
     * Central step of the load chain. On success it updates the adapter and the personal block,
     * then requests the projection, whose second series needs basicData. On failure the error view
     * is shown only when ErrorHandler.handleException returns true.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int i, Bundle bundle) {
            return new BasicDataLoader(getActivity(), true);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> data) {
            if (data.getResult() != null) {
                basicData = data.getResult();
                if (adapter != null) {
                    adapter.setBasicData(basicData);
                    adapter.notifyDataSetChanged();
                }

                updateGui();

                LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
                loaders.put(ALTERSENTWICKLUNG_PROJEZIERT_LOADER_ID, altersentwicklungProjeziertCallback);
                // The chained request is skipped once the fragment is detached, since it needs the
                // activity's loader manager.
                if (isAdded()) DataManager.getInstance().performRequest(loaders, getActivity().getSupportLoaderManager(), getActivity());
            } else if (ErrorHandler.handleException(getActivity(), data.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };

    /**
     * Builds the dashboard list: five fixed entries in a set order, then each article flagged for
     * the tablet dashboard, in the order received.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>> articleCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Article>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<List<Article>>> onCreateLoader(int i, Bundle args) {
            return new ArticleLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Article>>> loader, AsyncTaskLoaderResult<List<Article>> data) {
            if (data.getResult() != null) {
                List<DashboardListEntry> list = new ArrayList<>();
                list.add(new DashboardListEntry(DashboardListEntryType.FOUNDATION, null));
                list.add(new DashboardListEntry(DashboardListEntryType.CONTACT, null));
                list.add(new DashboardListEntry(DashboardListEntryType.EINKAUFS_TOOL, null));
                list.add(new DashboardListEntry(DashboardListEntryType.WEF_TOOL, null));
                list.add(new DashboardListEntry(DashboardListEntryType.RENTE_ODER_KAPITAL_TOOL, null));
                //noinspection Java8ReplaceForEachWithMethodReference
                for (Article a : data.getResult()) {
                    if (a.isShowOnTabletDashboard()) list.add(new DashboardListEntry(DashboardListEntryType.ARTICLE, a));
                }
                // When an adapter is already attached, its content is replaced in place. Otherwise
                // a new adapter is created with the basicData held at this moment, which may still
                // be null.
                if (adapter != null && listView.getAdapter() != null) {
                    adapter.clear();
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                } else if (getActivity() != null ) {
                    adapter = new DashboardListAdapter(getActivity(), list, basicData);
                    // the config values may have arrived before the list
                    adapter.setConfigValues(configValues);
                    listView.setAdapter(adapter);
                }
            } else if (adapter != null && isAdded()) {
                // A failed load empties an existing list instead of keeping old entries; without
                // an adapter nothing is shown.
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Article>>> loader) {

        }
    };

    /**
     * Stores the projection, or null on failure, and redraws the line chart either way. It then
     * loads the active plans only while activePlans is still null. On later passes, such as after
     * a plan switch, it uses the cached list to decide whether the plan button is shown.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungProjeziertCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int i, Bundle bundle) {
            return new AltersentwicklungProjeziertLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> data) {
            if (data.getResult() != null) {
                altersentwicklungProjeziert = data.getResult();
            } else {
                altersentwicklungProjeziert = null;
            }
            updateLineChart();
            if (activePlans == null) {
                LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
                loaders.put(ACTIVE_PLANS_LOADER_ID, activePlansCallback);
                if (isAdded()) DataManager.getInstance().performRequest(loaders, getActivity().getSupportLoaderManager(), getActivity());
            } else {
                // Switching needs more than one plan; zero or one plan hides the button.
                if (activePlans.size() > 1) {
                    changePlanButton.setVisibility(View.VISIBLE);
                } else {
                    changePlanButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {

        }
    };

    /**
     * Caches the active plans and shows the switch button only when there is more than one plan.
     * The loader is destroyed after each delivery, whether or not it succeeded, so a later request
     * creates a new one.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>> activePlansCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<List<Plan>>> onCreateLoader(int i, Bundle bundle) {
            return new ActivePlansLoader(getActivity(), false);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Plan>>> loader, AsyncTaskLoaderResult<List<Plan>> data) {
            if (data.getResult() != null) {
                activePlans = data.getResult();
                if (data.getResult().size() > 1) {
                    changePlanButton.setVisibility(View.VISIBLE);
                } else {
                    changePlanButton.setVisibility(View.GONE);
                }
            }
            getActivity().getSupportLoaderManager().destroyLoader(ACTIVE_PLANS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Plan>>> loader) {

        }
    };

    /**
     * Keeps the latest AnlageData, or null on failure, and redraws; with null, updatePieChart
     * leaves the pie and figures as they were.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>> anlageDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<AnlageData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<AnlageData>> onCreateLoader(int i, Bundle bundle) {
            return new AnlageDataLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<AnlageData>> loader, AsyncTaskLoaderResult<AnlageData> data) {
            if (data.getResult() != null) {
                anlageData = data.getResult();
            } else {
                anlageData = null;
            }
            updatePieChart();
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<AnlageData>> loader) {

        }
    };

    /**
     * The resend result is not shown; the loader is destroyed after delivery, so the next
     * restartLoader from the dialog creates a new one.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> emailVerificationCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            return new SendEmailVerificationLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            getActivity().getSupportLoaderManager().destroyLoader(VERIFICATION_MAIL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    /**
     * Stores the new address in fields before restarting the loader, because onCreateLoader reads
     * it from there. restartLoader replaces any earlier address loader under the same id.
     */
    @Override
    public void onAddressChanged(String newStreet, String newPostfach, String newPLZ, String newOrt, String newLand, int newLandCd, String validFrom) {
        this.newStreet = newStreet;
        this.newPostfach = newPostfach;
        this.newPLZ = newPLZ;
        this.newOrt = newOrt;
        this.newLand = newLand;
        this.newLandCd = newLandCd;
        this.validFrom = validFrom;
        getActivity().getSupportLoaderManager().restartLoader(CHANGE_ADDRESS_LOADER_ID, null, addressChangeCallback);
    }

    /**
     * Shows a failure or success dialog depending on the loader's Boolean. Only on success is
     * everything reloaded, so the updated basic data is fetched. The loader is destroyed in both
     * cases.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> addressChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            return new SendAddressChangeLoader(getActivity(), newStreet, newPostfach, newPLZ, newOrt, newLand, newLandCd, validFrom);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            if (!result) {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.error),
                        getString(R.string.profile_address_nok),
                        getString(R.string.ok), "CHANGE_ADDRESS_ALERT_FAILED", getActivity().getSupportFragmentManager(), true);
            } else {
                MessageAlertDialogFragment.showMessageFragment(getString(R.string.success),
                        getString(R.string.profile_address_ok),
                        getString(R.string.ok), "CHANGE_ADDRESS_ALERT_SUCCESS", getActivity().getSupportFragmentManager(), true);

                reloadData();
            }
            getActivity().getSupportLoaderManager().destroyLoader(CHANGE_ADDRESS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    /**
     * Stores the config map, passes it to an existing adapter and invalidates the options menu, so
     * onCreateOptionsMenu can show or hide the feedback item. If the adapter is created later, the
     * article callback gives it the config then.
     */
    private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader<Map<String, Object>> onCreateLoader(int i, Bundle bundle) {
            return new ConfigValuesLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
            configValues = data;
            if (adapter != null) {
                adapter.setConfigValues(configValues);
                adapter.notifyDataSetChanged();
            }
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> loader) {

        }
    };

    /**
     * Shows the interest rate from the kto.zins series of getZinswerteBVG. Year keys are strings,
     * so they are compared as integers: with keys 9 and 10, text order would put 10 first, while
     * numeric order gives 9, 10, which is reversed to 10, 9. Every key must be an integer string,
     * or parseInt throws NumberFormatException.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>> zinsdatenCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Zinsdaten>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Zinsdaten>> onCreateLoader(int i, Bundle bundle) {
            return new ZinswerteLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader, AsyncTaskLoaderResult<Zinsdaten> data) {
            if (data.getResult() != null && data.getResult().getZinswerteBVG() != null && data.getResult().getZinswerteBVG().get("kto.zins") != null) {
                Map<String, Double> interestMap = data.getResult().getZinswerteBVG().get("kto.zins");
                List<String> allYears = new ArrayList<>(interestMap.keySet());
                Collections.sort(allYears, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(Integer.parseInt(o1)).compareTo(Integer.parseInt(o2));
                    }
                });
                Collections.reverse(allYears);

                // Cleared first, so the field stays empty when no year has a value.
                zinsTextView.setText("");
                // show the rate of the most recent year that has one
                //noinspection Java8ReplaceForEachWithMethodReference
                for (String year : allYears) {
                    if (interestMap.get(year) != null) {
                        zinsTextView.setText(NumberFormatters.getOneDecimalPercentFormat().format(interestMap.get(year)));
                        break;
                    }
                }
            }
            // Destroyed after each delivery, including when the series is missing and the text is
            // left unchanged.
            getActivity().getSupportLoaderManager().destroyLoader(ZINSWERTE_DATEN_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Zinsdaten>> loader) {

        }
    };
}
