/*
 * Shows a pension check screen for renteLohnRatio. onCreate binds the status, action and value
 * views, wires a button that swaps this screen for EinkaufsrechnerActivity, and hands
 * basicDataCallback to DataManager to start loading. When that callback gets a non-null BasicData,
 * updateGui reads the ratio from DataManager, shows it as a percentage and as progress, and picks
 * one of three sets of status and action texts by range. An analytics event is logged on every
 * resume, and the close menu item leaves the screen like the back button.
 */
package ch.alredex.android.tablet.vorsorgecheck;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import ch.alredex.android.tablet.rechner.einkaufsrechner.EinkaufsrechnerActivity;

import java.util.Locale;

public class VorsorgecheckActivity extends AppCompatActivity {
    private TextView status1TextView;
    private TextView status2TextView;
    private TextView status3TextView;

    private TextView handlung1TextView;
    private TextView handlung2TextView;
    private TextView handlung3TextView;
    private TextView handlung4TextView;
    private ProgressBar progressBar;
    private TextView valueTextView;

    private BasicData basicData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vorsorgecheck);
        // FLAG_SECURE stops the window content from appearing in screenshots and in the recent
        // apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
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

        final Button _buttonEinkaufsrechner = findViewById(R.id.vorsorgecheck_einkaufsrechner);
        _buttonEinkaufsrechner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                // Finishing before starting the next activity removes this screen from the back
                // stack, so pressing back in EinkaufsrechnerActivity does not return here.
                finish();
                Intent itent = new Intent(VorsorgecheckActivity.this, EinkaufsrechnerActivity.class);
                startActivity(itent);
            }
        });

        // The map pairs basicDataCallback with the numeric key 457457 and passes it to DataManager
        // along with this activity's loader manager. The callback field is already set at this
        // point because field initializers run before onCreate.
        final LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
        callbacks.put(457457L, basicDataCallback);
        DataManager.getInstance().performRequest(callbacks, getSupportLoaderManager(), this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // This runs on every resume, not only the first, so coming back from the background or
        // from another screen logs the event again.
        AnalyticsLogger.logEvent(AnalyticsEvent.PensionCheckDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu _menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vorsorgecheck_menu, _menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem _item) {
        if(_item.getItemId() == R.id.menu_close){
            // Calling the superclass back handling closes the screen just as the system back
            // button does.
            super.onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(_item);
    }

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback
            = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(final int _id, final Bundle _args) {
            // The loader is created with this activity as its context.
            return new BasicDataLoader(VorsorgecheckActivity.this, false);
        }

        @Override
        public void onLoadFinished(final Loader<AsyncTaskLoaderResult<BasicData>> _loader, final AsyncTaskLoaderResult<BasicData> _result) {
            // A null result is ignored: the views keep their layout defaults and basicData keeps
            // any earlier value.
            if(_result.getResult() != null){
                basicData = _result.getResult();
                updateGui();
            }
        }

        @Override
        public void onLoaderReset(final Loader<AsyncTaskLoaderResult<BasicData>> _loader) {
        }
    };

    /**
     * Fills the value view, progress bar and text views from the ratio. It runs only after the
     * loader has delivered data.
     */
    private void updateGui(){
        // The ratio comes from DataManager, not from the basicData field, and is used as a
        // fraction, for example 0.72 for 72 percent.
        final double renteLohnRatio = DataManager.getInstance().getRenteLohnRatio();

        valueTextView.setText(NumberFormatters.getPercentFormatter().format(renteLohnRatio));
        // The cast truncates. With 0.729, 100 times the ratio is 72.9 and the progress is set to
        // 72.
        progressBar.setProgress(((int) (100d * renteLohnRatio)));

        // Values below 0.6 take the low branch and values above 0.8 take the high branch. Both
        // bounds are strict, so 0.6 and 0.8 themselves fall into the middle branch.
        if(renteLohnRatio < 0.6d){
            // The chosen status word is inserted into the shared status template using the
            // device's default locale.
            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_zu_tief)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_nicht)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_bad);
            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_lebenspartner);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung4TextView.setText(R.string.vorsorgecheck_handlung_eroeffnen_saeule3a);
        }else if(renteLohnRatio > 0.8d){
            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_hoch)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_gut)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_good);
            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_saule3a);
            handlung4TextView.setText(R.string.vorsorgecheck_handlung_weitere_saule3a);
        }else{
            status1TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_status_text), getString(R.string.vorsorgecheck_status_angemessen)));
            status2TextView.setText(String.format(Locale.getDefault(), getString(R.string.vorsorgecheck_standard), getString(R.string.vorsorgecheck_standard_wahrscheinlich)));
            status3TextView.setText(R.string.vorsorgecheck_massnahme_text_ok);
            handlung1TextView.setText(R.string.vorsorgecheck_handlung_weitere_kader_plan);
            handlung2TextView.setText(R.string.vorsorgecheck_handlung_einkauf);
            handlung3TextView.setText(R.string.vorsorgecheck_handlung_saule3a);
            // Only the middle branch hides the fourth action line, because it shows three actions.
            handlung4TextView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the clicked view and this activity's fragment manager to InfoAlertDialogFragment so
     * that it can show the info dialog.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }
}
