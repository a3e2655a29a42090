/*
 * Shows a pension account screen with the current retirement savings, two projections to the
 * highest age in the projection tables (one without interest and one with interest), and a
 * per-year history card for the selected plan. reloadData asks DataManager to run three loaders:
 * basic data, account data and config values. When basic data succeeds, its callback chains a
 * fourth request for the age-projection loader, which needs the interest rate from basicData; when
 * that request finishes, both the savings block and the history card are redrawn. The callbacks
 * share state through the basicData, altersentwicklung, kontoData, years and selectedYear fields,
 * and each one destroys its loader under the same number it was registered with. Failures show
 * errorView, whose retry button calls reloadData again.
 */
package ch.alredex.android.tablet.konto;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.Altersentwicklung;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Konto;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AltersentwicklungLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.ConfigValuesLoader;
import ch.alredex.android.loader.KontoDataLoader;
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;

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
 * Loader results can arrive after the fragment is detached, so every callback and both GUI updates
 * check isAdded() before they touch views or getActivity().
 */
public class KontoFragment extends Fragment {

    private TextView meinAltersguthabenTextView;
    private TextView meinAltersguthabenValueTextView;
    private TextView bvgTextView;
    private TextView bvgValueTextView;
    private TextView ohneZinsTextView;
    private TextView ohneZinsValueTextView;
    private TextView mitZinsTextView;
    private TextView mitZinsValueTextView;
    private TextView jahrTitleTextView;
    private ImageButton previousYearButton;
    private ImageButton nextYearButton;
    private Button yearButton;
    private PopupWindow yearsPopup;

    private LinearLayout historischHeader;
    private LinearLayout historischLayout;
    private CardView kontoHistorischCard;
    private ListView listView;
    private SimpleDateFormat simpleDateFormat;
    /**
     * The year key shown in the history card, used as a key into the inner Konto maps. It is set
     * to the newest entry of years when account data loads, and the arrow buttons and the years
     * popup change it.
     */
    private String selectedYear;
    /**
     * Past years of the selected plan, sorted newest first. Index 0 is the latest year, and a
     * higher index is an older year; both the arrow handlers and the enabled checks in
     * updateKontoGui depend on this order.
     */
    private List<String> years;

    private BasicData basicData;
    /**
     * Projection tables keyed by interest rate and then by age. The 0.0 table feeds the
     * no-interest label, and the table stored under basicData.getKapitalSparZins() feeds the
     * with-interest row.
     */
    private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
    /**
     * Account records keyed by plan oid and then by year string; the lookup for the selected plan
     * goes through DataManager's selected plan oid.
     */
    private Map<String, Map<String, Konto>> kontoData;


    /**
     * Created by the first config-values result and reused after that, so stopVideo has nothing to
     * stop until then.
     */
    private KontoAdapter adapter;
    private LinearLayout altersguthabenGrid;


    private LinearLayout errorView;
    private TextView errorLabel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_konto, container, false);


        // One default-locale dd.MM.yyyy formatter serves every date on the screen, for example
        // 05.01.2024.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        TextView per = rootView.findViewById(R.id.konto_per);

        altersguthabenGrid = rootView.findViewById(R.id.konto_altersguthaben_layout);
        meinAltersguthabenTextView = rootView.findViewById(R.id.konto_mein_altersguthaben);
        meinAltersguthabenValueTextView = rootView.findViewById(R.id.konto_mein_altersguthaben_value);
        bvgTextView = rootView.findViewById(R.id.konto_bvg);
        bvgValueTextView = rootView.findViewById(R.id.konto_bvg_value);

        ohneZinsTextView = rootView.findViewById(R.id.konto_ohne_zins);
        ohneZinsValueTextView = rootView.findViewById(R.id.konto_ohne_zins_value);
        mitZinsTextView = rootView.findViewById(R.id.konto_mit_zins);
        mitZinsValueTextView = rootView.findViewById(R.id.konto_mit_zins_value);

        jahrTitleTextView = rootView.findViewById(R.id.konto_jahr_title);
        previousYearButton = rootView.findViewById(R.id.konto_prev_year_button);
        nextYearButton = rootView.findViewById(R.id.konto_next_year_button);
        yearButton = rootView.findViewById(R.id.konto_year_button);
        historischLayout = rootView.findViewById(R.id.konto_historisch_grid_layout);
        historischHeader = rootView.findViewById(R.id.konto_historisch_header);
        listView = rootView.findViewById(R.id.konto_list);
        kontoHistorischCard = rootView.findViewById(R.id.konto_historisch_card);

        errorView = rootView.findViewById(R.id.konto_error_view);
        errorLabel = rootView.findViewById(R.id.konto_error_label);
        Button repeatButton = rootView.findViewById(R.id.konto_try_again);


        // Default states
        historischHeader.setVisibility(View.GONE);
        altersguthabenGrid.setVisibility(View.GONE);

        // The "per" label always shows the date on which the view was created, not a date taken
        // from the loaded data.
        per.setText(String.format(Locale.getDefault(), getString(R.string.konto_per), simpleDateFormat.format(new Date())));

        previousYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable while the button is enabled, which updateKontoGui allows just
                // when an older year exists in years. It steps to the next older year in the list,
                // so gaps between years are skipped.
                selectedYear = years.get(years.indexOf(selectedYear) + 1);
                updateKontoGui();
                AnalyticsLogger.logEvent(AnalyticsEvent.AccountChangeYear);
            }
        });

        nextYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next newer year, which has a lower index in years; updateKontoGui
                // enables this button only when the index is above 0.
                selectedYear = years.get(years.indexOf(selectedYear) - 1);
                updateKontoGui();
                AnalyticsLogger.logEvent(AnalyticsEvent.AccountChangeYear);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first row of the adapter list reacts to a tap, and it opens
                // EinkaufsrechnerActivity; taps on other rows do nothing.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), EinkaufsrechnerActivity.class);
                    startActivity(intent);
                }
            }
        });


        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearsPopup();
            }
        });


        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        // Runs after every view is bound and every listener is set, because the loader callbacks
        // write into these views when they complete.
        reloadData();

        return rootView;
    }


    /**
     * Delegates to the adapter and does nothing until configValuesCallback has created it.
     */
    public void stopVideo() {
        if (adapter != null) {
            adapter.stopVideo();
        }
    }

    /**
     * Hides any earlier error before the request so a retry starts clean. The numbers in the map
     * are loader ids, and each callback later calls destroyLoader with the same number (5375354,
     * 234934, 745645), so both sides must change together. Nothing runs while the fragment is not
     * added.
     */
    public void reloadData() {
        if (isAdded()) {
            errorView.setVisibility(View.GONE);
            LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksArrayMap = new LongSparseArray<>();
            loaderCallbacksArrayMap.put(5375354L, basicDataCallback);
            loaderCallbacksArrayMap.put(234934L, kontoCallback);
            loaderCallbacksArrayMap.put(745645L, configValuesCallback);
            DataManager.getInstance().performRequest(loaderCallbacksArrayMap, getActivity().getSupportLoaderManager(), getActivity());
        }
    }


    /**
     * Called only once the projection tables arrive, but it also checks basicData, because both
     * are needed. If either is missing the savings grid stays hidden.
     */
    private void updateAltersguthabenGui() {
        if (isAdded() && basicData != null && altersentwicklung != null) {
            altersguthabenGrid.setVisibility(View.VISIBLE);

            meinAltersguthabenTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_mein_altersguthaben), simpleDateFormat.format(new Date())));
            meinAltersguthabenValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthaben()));
            bvgTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_davon_bvg), simpleDateFormat.format(new Date())));
            bvgValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getAltersguthabenBVG()));


            // Requires a 0.0 entry with at least one age. Sorting the ages and reversing them puts
            // the highest age at index 0, for example [60, 65, 63] becomes [65, 63, 60].
            Map<Integer, Altersentwicklung> map = altersentwicklung.get(0.0);
            List<Integer> list = new ArrayList<>(map.keySet());
            Collections.sort(list);
            Collections.reverse(list);
            // Worked example: a birth date of 15.03.1960 plus the highest age 65 gives 15.03.2025.
            // Setting the day to the month's maximum turns this into 31.03.2025, the end of the
            // birth month in that year.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(basicData.getGeburtsDate());
            calendar.add(Calendar.YEAR, list.get(0));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            ohneZinsTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_ohne_zins), list.get(0), simpleDateFormat.format(calendar.getTime())));
            // The no-interest amount comes from basicData, while the age and date in its label
            // come from the 0.0 table.
            ohneZinsValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(basicData.getKapitalSparAlterOhneZins()));

            // The table is found by exact double equality with the same rate that onCreateLoader
            // passed to AltersentwicklungLoader. The calendar is reused, and setTime resets it to
            // the birth date before the age is added again.
            map = altersentwicklung.get(basicData.getKapitalSparZins());
            list = new ArrayList<>(map.keySet());
            Collections.sort(list);
            Collections.reverse(list);
            calendar.setTime(basicData.getGeburtsDate());
            calendar.add(Calendar.YEAR, list.get(0));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            mitZinsTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_mit_zins), NumberFormatters.getDecimalPercentFormatter().format(basicData.getKapitalSparZins()), list.get(0), simpleDateFormat.format(calendar.getTime())));
            // Unlike the no-interest row, the with-interest amount is read from the projection
            // entry at the highest age in that rate's table.
            mitZinsValueTextView.setText(NumberFormatters.getDecimalNumberFormatter().format(map.get(list.get(0)).getKapitalsparalter()));
        } else {
            altersguthabenGrid.setVisibility(View.GONE);
        }
    }


    /**
     * Update Kontodaten
     */
    private void updateKontoGui() {
        // Hiding the card first keeps it hidden when kontoData is not loaded or when the selected
        // plan has no entry for selectedYear.
        kontoHistorischCard.setVisibility(View.GONE);
        if (isAdded() && kontoData != null) {

            // years holds only keys that the selected plan has, so this lookup normally succeeds
            // for any year that came from years.
            Map<String, Konto> map = kontoData.get(DataManager.getInstance().getSelectedPlan().getOid());
            if (map != null && map.containsKey(selectedYear)) {

                kontoHistorischCard.setVisibility(View.VISIBLE);

                Konto konto = map.get(selectedYear);

                historischHeader.setVisibility(View.VISIBLE);
                jahrTitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.konto_jahr), selectedYear));

                // With years [2023, 2022, 2021], selecting 2022 (index 1) enables both buttons.
                // Selecting 2021 (index 2) disables the older-year button, and selecting 2023
                // (index 0) disables the newer-year button.
                previousYearButton.setEnabled(years.indexOf(selectedYear) < years.size() - 1);
                nextYearButton.setEnabled(years.indexOf(selectedYear) > 0);
                yearButton.setText(selectedYear);

                // With only one year there is nothing to switch to, so the two arrows and the year
                // button are hidden together.
                if (years.size() == 1) {
                    previousYearButton.setVisibility(View.GONE);
                    nextYearButton.setVisibility(View.GONE);
                    yearButton.setVisibility(View.GONE);
                } else {
                    previousYearButton.setVisibility(View.VISIBLE);
                    nextYearButton.setVisibility(View.VISIBLE);
                    yearButton.setVisibility(View.VISIBLE);
                }

                // Every call rebuilds the rows from scratch; without this, a year change or a
                // reload would append a second set of rows below the old ones.
                historischLayout.removeAllViews();
                LinearLayout linearLayout;

                linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // In the header row, the period label has weight 1 and takes the free width, while
                // the status label wraps its content on the right and is shown in all caps.
                linearLayout.addView(createTextView(String.format(Locale.getDefault(), getString(R.string.konto_periode), simpleDateFormat.format(konto.getPeriodeVonDat()), simpleDateFormat.format(konto.getPeriodeBisDat())), R.style.TextSmall, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_header_grid_margin), false));
                linearLayout.addView(createTextView(String.format(Locale.getDefault(), getString(R.string.konto_status), konto.getSperre()), R.style.TextSmall, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_header_grid_margin), true));
                historischLayout.addView(linearLayout);

                historischLayout.addView(createDividerView());


                // A null value means its row is left out of the card; the loop below fills these
                // values.
                String kapitalAnfang = null;
                String kapitalEinAusbau = null;
                String sparBeitrag = null;
                String zins = null;
                String kapitalEnde = null;
                Konto tempKonto;
                // The figures are merged over every plan, not only the selected one. The first
                // non-null value wins for the start capital and interest. For purchases, savings
                // contribution and end capital, a first value of "0.00" is skipped in favour of a
                // later plan's non-zero value, and if every plan has "0.00" that row is left out.
                // The selected plan comes first in kontoData, so its figures win.
                for (Map<String, Konto> kontoMap : kontoData.values()) {
                    if (kontoMap.containsKey(selectedYear)) {
                        tempKonto = kontoMap.get(selectedYear);

                        if (kapitalAnfang == null) {
                            kapitalAnfang = tempKonto.getKapitalAnfangJahr();
                        }
                        if (kapitalEinAusbau == null && !tempKonto.getKapitalEinAusbau().equals("0.00")) {
                            kapitalEinAusbau = tempKonto.getKapitalEinAusbau();
                        }
                        if (sparBeitrag == null && !tempKonto.getSparbeitrag().equals("0.00")) {
                            sparBeitrag = tempKonto.getSparbeitrag();
                        }
                        if (zins == null) {
                            zins = tempKonto.getZins();
                        }
                        if (kapitalEnde == null && !tempKonto.getKapitalEndeJahr().equals("0.00")) {
                            kapitalEnde = tempKonto.getKapitalEndeJahr();
                        }
                    }
                }

                // Rows are added in a fixed order: start capital, purchases, savings contribution,
                // interest and end capital. Only the start and end rows use the bold style. Values
                // are shown as the strings they arrive as, with no extra formatting.
                if (kapitalAnfang != null) {
                    linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(createTextView(getString(R.string.konto_kapital_anfang_jahr), R.style.TextMediumBold, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    linearLayout.addView(createTextView(kapitalAnfang, R.style.TextMediumBold, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    historischLayout.addView(linearLayout);
                }

                if (kapitalEinAusbau != null) {
                    linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(createTextView(getString(R.string.konto_kapital_ein_ausbau), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    linearLayout.addView(createTextView(kapitalEinAusbau, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    historischLayout.addView(linearLayout);
                }

                if (sparBeitrag != null) {
                    linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(createTextView(getString(R.string.konto_sparbeitrag), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    linearLayout.addView(createTextView(sparBeitrag, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    historischLayout.addView(linearLayout);
                }

                if (zins != null) {
                    linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(createTextView(getString(R.string.konto_zins), R.style.TextLightMedium, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    linearLayout.addView(createTextView(zins, R.style.TextLightMedium, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    historischLayout.addView(linearLayout);
                }

                if (kapitalEnde != null) {
                    linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(createTextView(getString(R.string.konto_kapital_ende_jahr), R.style.TextMediumBold, Gravity.START | Gravity.CENTER_VERTICAL, 1, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    linearLayout.addView(createTextView(kapitalEnde, R.style.TextMediumBold, Gravity.END | Gravity.CENTER_VERTICAL, 0, (int) getResources().getDimension(R.dimen.konto_grid_margin), (int) getResources().getDimension(R.dimen.konto_grid_margin), false));
                    historischLayout.addView(linearLayout);
                }
            }
        }
    }


    /**
     * The text view is limited to one line and ends in an ellipsis when too long. A weight above 0
     * sets the width to 0, so the weight shares out the free row width; a weight of 0 keeps
     * wrap_content. The gravity is used both for the text and for the view's place in the row. The
     * horizontal margin applies left and right, and the vertical margin applies top and bottom.
     */
    private TextView createTextView(String text, int style, int gravity, int weight, int horizontalMargin, int verticalMargin, boolean isAllCaps) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setAllCaps(isAllCaps);
        textView.setGravity(gravity);
        TextViewCompat.setTextAppearance(textView, style);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (weight > 0) {
            layoutParams.width = 0;
            layoutParams.weight = weight;
        }
        layoutParams.gravity = gravity;
        layoutParams.bottomMargin = verticalMargin;
        layoutParams.rightMargin = horizontalMargin;
        layoutParams.leftMargin = horizontalMargin;
        layoutParams.topMargin = verticalMargin;

        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Builds a full-width line whose height comes from a dimen, with a right margin only, so the
     * line stops short of the card's right edge.
     */
    private View createDividerView() {
        View view = new View(getActivity());
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dividerColor));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.leistungen_grid_divider_height));
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.konto_grid_margin);
        view.setLayoutParams(layoutParams);

        return view;
    }


    /**
     * Show years popup
     */
    private void showYearsPopup() {
        // Dismisses any earlier popup first, so a second tap on the year button never leaves two
        // popups open.
        if (yearsPopup != null) {
            yearsPopup.dismiss();
            yearsPopup = null;
        }

        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setDividerHeight(0);
        // The adapter shows years in their stored newest-first order, so a clicked position maps
        // straight to years.get(i).
        list.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, years));

        yearsPopup = new PopupWindow(getActivity());
        // Together with the background drawable set further down, this lets a touch outside the
        // popup close it.
        yearsPopup.setOutsideTouchable(true);
        FrameLayout popupLayout = new FrameLayout(getActivity());
        popupLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        CardView cardView = new CardView(getActivity());
        cardView.setCardBackgroundColor(Color.LTGRAY);
        cardView.setElevation(9);
        cardView.addView(list);

        popupLayout.addView(cardView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Jumps straight to any listed year; the arrow buttons' enabled state is
                // recomputed inside updateKontoGui.
                selectedYear = years.get(i);
                updateKontoGui();
                AnalyticsLogger.logEvent(AnalyticsEvent.AccountChangeYear);
                yearsPopup.dismiss();
            }
        });
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int padding = (int) getActivity().getResources().getDimension(R.dimen.leistungen_years_padding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        cardView.setLayoutParams(layoutParams);
        cardView.setPadding(padding, padding, padding, padding);


        // The height wraps the list, while the width is fixed by a dimen. showAsDropDown places
        // the popup just below yearButton.
        yearsPopup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        int width = (int) getActivity().getResources().getDimension(R.dimen.leistungen_years_width);
        yearsPopup.setWidth(width);
        yearsPopup.setContentView(popupLayout);
        yearsPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        yearsPopup.showAsDropDown(yearButton);
    }


    /**
     * The first result creates the adapter and attaches it to the list. Later results, for example
     * after a retry, only replace the adapter's values and refresh it, so the same adapter
     * instance is kept.
     */
    private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader<Map<String, Object>> onCreateLoader(int i, Bundle bundle) {
            return new ConfigValuesLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> stringObjectMap) {
            if (!isAdded()) {
                return;
            }
            if (adapter != null && listView.getAdapter() != null) {
                adapter.setConfigValues(stringObjectMap);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new KontoAdapter(getActivity(), stringObjectMap);
                listView.setAdapter(adapter);
            }
            // Destroys the loader under the same id that reloadData registered it with.
            getActivity().getSupportLoaderManager().destroyLoader(745645);

        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> loader) {

        }
    };


    /**
     * On success, basicData is stored before the projection request is sent, because that loader
     * reads basicData.getKapitalSparZins() in onCreateLoader.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int i, Bundle bundle) {
            return new BasicDataLoader(getActivity(), false);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> basicDataAsyncTaskLoaderResult) {
            if (!isAdded()) {
                return;
            }
            // A null result is treated as a failure, and its exception is passed to ErrorHandler.
            if (basicDataAsyncTaskLoaderResult.getResult() != null) {
                basicData = basicDataAsyncTaskLoaderResult.getResult();
                if (isAdded()) {
                    LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksArrayMap = new LongSparseArray<>();
                    loaderCallbacksArrayMap.put(234235L, altersentwicklungCallback);
                    DataManager.getInstance().performRequest(loaderCallbacksArrayMap, getActivity().getSupportLoaderManager(), getActivity());
                }
            } else if (ErrorHandler.handleException(getActivity(), basicDataAsyncTaskLoaderResult.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
            // Runs on both the success path and the error path.
            getActivity().getSupportLoaderManager().destroyLoader(5375354);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };


    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> altersentwicklungCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> onCreateLoader(int i, Bundle bundle) {
            // Can only be requested from basicDataCallback after basicData has been set, so
            // basicData is not null here.
            return new AltersentwicklungLoader(getActivity(), basicData.getKapitalSparZins(), true);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader, AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>> mapAsyncTaskLoaderResult) {
            if (!isAdded()) {
                return;
            }
            if (mapAsyncTaskLoaderResult.getResult() != null) {
                altersentwicklung = mapAsyncTaskLoaderResult.getResult();
                // The savings block is drawn first. updateKontoGui then redraws the history from
                // whatever kontoData holds at that moment, and it hides the card if account data
                // has not arrived yet.
                updateAltersguthabenGui();
                updateKontoGui();
            } else if (ErrorHandler.handleException(getActivity(), mapAsyncTaskLoaderResult.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
            getActivity().getSupportLoaderManager().destroyLoader(234235);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<Double, Map<Integer, Altersentwicklung>>>> loader) {

        }
    };


    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> kontoCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> onCreateLoader(int i, Bundle bundle) {
            return new KontoDataLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader, AsyncTaskLoaderResult<Map<String, Map<String, Konto>>> mapAsyncTaskLoaderResult) {
            if (!isAdded()) {
                return;
            }
            if (mapAsyncTaskLoaderResult.getResult() != null) {
                kontoData = mapAsyncTaskLoaderResult.getResult();

                // The year is read from the device clock at load time and decides which years
                // count as past.
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                years = new ArrayList<>();
                for (Map<String, Konto> map : mapAsyncTaskLoaderResult.getResult().values()) {
                    for (String key : map.keySet()) {
                        // Only years before the current calendar year that the selected plan has
                        // are offered, so the running year never appears in the history and every
                        // year offered shows the card. A key that is not a whole number makes
                        // Integer.valueOf throw here.
                        if (!years.contains(key) && Integer.valueOf(key) < currentYear && kontoData.get(DataManager.getInstance().getSelectedPlan().getOid()).containsKey(key)) {
                            years.add(key);
                        }
                    }
                }
                // Sorts by numeric value, newest first; for example "2021", "2023", "2019" becomes
                // "2023", "2021", "2019", so index 0 is the latest year.
                Collections.sort(years, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(o2).compareTo(Integer.valueOf(o1));
                    }
                });
                // If no year qualifies, selectedYear keeps its earlier value, which is null on the
                // first load, and updateKontoGui then normally leaves the card hidden.
                if (years.size() > 0) {
                    selectedYear = years.get(0);
                }

                updateKontoGui();
            } else if (ErrorHandler.handleException(getActivity(), mapAsyncTaskLoaderResult.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
            // Destroys the loader under id 234934, the number reloadData used, after either a
            // success or a failure.
            getActivity().getSupportLoaderManager().destroyLoader(234934);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Map<String, Map<String, Konto>>>> loader) {

        }
    };

}
