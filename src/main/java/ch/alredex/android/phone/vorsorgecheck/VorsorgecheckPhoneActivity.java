/*
 * Shows a retirement-provision check: on creation it asks DataManager to run a BasicData load, and
 * when a non-null result arrives it reads a ratio from DataManager and fills in a percentage, a
 * progress bar, three status lines and up to four action lines chosen by the ratio's band. A
 * three-tab strip switches which of three layouts is visible. A button replaces this screen with
 * the purchase-calculator screen. The window is marked secure, and each resume logs an analytics
 * event.
 */
package ch.alredex.android.phone.vorsorgecheck;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.phone.rechner.einkaufsrechner.EinkaufsrechnerPhoneActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class VorsorgecheckPhoneActivity extends AppCompatActivity {

    /**
     * Set only when a load delivers a non-null result; updateGui takes its ratio from DataManager,
     * not from this field.
     */
    private BasicData basicData;

    private TextView status1TextView;
    private TextView status2TextView;
    private TextView status3TextView;

    private TextView handlung1TextView;
    private TextView handlung2TextView;
    private TextView handlung3TextView;
    private TextView handlung4TextView;

    private ProgressBar progressBar;
    private TextView valueTextView;

    private TabLayout tabLayout;

    private LinearLayout checkLayout;
    private LinearLayout linksLayout;
    private LinearLayout erlaeuterungenLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vorsorgecheck_phone);
        // FLAG_SECURE keeps the window's content out of screenshots and off displays that are not
        // secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // toUpperCase() without an argument uses the default locale, so the upper-casing follows
        // the device language.
        setTitle(getString(R.string.vorsorgecheck_title).toUpperCase());

        status1TextView = findViewById(R.id.vorsorgecheck_status_text1);
        status2TextView = findViewById(R.id.vorsorgecheck_status_text2);
        status3TextView = findViewById(R.id.vorsorgecheck_status_text3);

        handlung1TextView = findViewById(R.id.vorsorgecheck_handlung_text1);
        handlung2TextView = findViewById(R.id.vorsorgecheck_handlung_text2);
        handlung3TextView = findViewById(R.id.vorsorgecheck_handlung_text3);
        handlung4TextView = findViewById(R.id.vorsorgecheck_handlung_text4);

        progressBar = findViewById(R.id.vorsorgecheck_value_progress);
        valueTextView = findViewById(R.id.vorsorgecheck_value);

        Button einkaufsrechnerButton = findViewById(R.id.vorsorgecheck_einkaufsrechner);

        tabLayout = findViewById(R.id.vorsorgecheck_tab_layout);

        checkLayout = findViewById(R.id.vorsorgecheck_check);
        linksLayout = findViewById(R.id.vorsorgecheck_links);
        erlaeuterungenLayout = findViewById(R.id.vorsorgecheck_erlaeuterungen);

        // Maps a loader id to its callbacks for DataManager.performRequest; the id must equal the
        // one passed to destroyLoader in onLoadFinished, where it is written as an int with the
        // same value.
        LongSparseArray<LoaderManager.LoaderCallbacks> taskCallbacks = new LongSparseArray<>();
        taskCallbacks.put(8568659L, this.basicDataCallback);
        DataManager.getInstance().performRequest(taskCallbacks, getSupportLoaderManager(), this);

        // The listener reacts only to changes, so the panels visible before the first tab change
        // are whatever the layout file declares.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The current position is read from the TabLayout rather than from the tab
                // argument; any position other than 0 or 1 falls to the last branch, so a third
                // tab at position 2 shows the explanations panel.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    checkLayout.setVisibility(View.VISIBLE);
                    linksLayout.setVisibility(View.GONE);
                    erlaeuterungenLayout.setVisibility(View.GONE);
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    checkLayout.setVisibility(View.GONE);
                    linksLayout.setVisibility(View.VISIBLE);
                    erlaeuterungenLayout.setVisibility(View.GONE);
                } else {
                    checkLayout.setVisibility(View.GONE);
                    linksLayout.setVisibility(View.GONE);
                    erlaeuterungenLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        einkaufsrechnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() before starting the next activity takes this screen off the back stack,
                // so going back from the calculator does not return here.
                finish();

                Intent intent = new Intent(VorsorgecheckPhoneActivity.this, EinkaufsrechnerPhoneActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen from another app or activity logs the
        // event again.
        AnalyticsLogger.logEvent(AnalyticsEvent.PensionCheckDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vorsorgecheck_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_close) {
            // The close menu item behaves like the system back action and closes this screen.
            super.onBackPressed();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void updateGui() {

        DataManager dataManager = DataManager.getInstance();

        // The ratio is shown twice: as formatted percent text and as an integer progress value.
        // For example, 0.729 gives progress (int) 72.9 = 72, because the cast truncates.
        double ratio = dataManager.getRenteLohnRatio();
        valueTextView.setText(NumberFormatters.getPercentFormatter().format(ratio));
        progressBar.setProgress((int) (ratio * 100));

        // Bands: below 0.6 is low, above 0.8 is high, and everything from 0.6 to 0.8 inclusive is
        // the middle band, so exactly 0.6 or 0.8 takes the last branch.
        if (ratio < 0.6d) {

            // Each status line fills the single placeholder of a shared format string with a
            // band-specific word, using the default locale.
            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_zu_tief)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_nicht)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_bad);

            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_lebenspartner);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung4TextView.setText(R.string.vorsorgecheck_handlung_eroeffnen_saeule3a);

        } else if (ratio > 0.8d) {

            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_hoch)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_gut)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_good);

            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_saule3a);
            handlung4TextView.setText(R.string.vorsorgecheck_handlung_weitere_saule3a);

        } else {

            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_angemessen)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_wahrscheinlich)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_ok);

            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_saule3a);
            // The middle band lists only three actions, so the fourth row is hidden instead of
            // filled.
            handlung4TextView.setVisibility(View.GONE);
        }
    }

    /**
     * Loader callbacks registered under the id set in onCreate; results arrive on the main thread,
     * so updateGui can touch views directly.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
            // Each time the LoaderManager needs a loader for this id, it creates a new
            // BasicDataLoader bound to this activity.
            return new BasicDataLoader(VorsorgecheckPhoneActivity.this, false);
        }

        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> result) {

            // A null result leaves the screen as laid out; only a successful load fills in the
            // values.
            if (result.getResult() != null) {

                VorsorgecheckPhoneActivity.this.basicData = result.getResult();

                updateGui();
            }

            // The loader is destroyed whether or not a result came back, so the LoaderManager no
            // longer holds it under this id and a later request has to create a fresh one through
            // onCreateLoader.
            getSupportLoaderManager().destroyLoader(8568659);
        }

        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };

    /**
     * Public with a single View parameter, the signature Android needs for a click handler named
     * in a layout; it passes the tapped view to InfoAlertDialogFragment as the anchor for the info
     * dialog.
     */
    public void onInfoButtonClicked(View anchorView) {
        InfoAlertDialogFragment.showInfoFragment(anchorView, getSupportFragmentManager());
    }
}
