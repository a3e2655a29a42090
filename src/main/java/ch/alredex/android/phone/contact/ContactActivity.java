/*
 * Shows a contact and bank-details screen whose seven text fields are filled from string extras of
 * the launching intent, and blanked when an extra is absent. Alongside, it registers a
 * config-values loader through DataManager. When that load finishes, the stored map decides
 * whether the feedback menu entry is shown. Choosing feedback builds a mailto intent whose HTML
 * body carries app version, device data, the current date and the selected plan, if there is one.
 * The window is flagged secure, so its content is kept out of screenshots and the recent-apps
 * preview.
 */
package ch.alredex.android.phone.contact;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.loader.ConfigValuesLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ContactActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. Callers launching this screen put their strings under
     * these names, and any key left out shows as an empty field.
     */
    public static final String FOUNDATION_NAME = "foundationName";
    public static final String BANK_TEXT = "bankText";
    public static final String IBAN_TEXT = "ibanText";
    public static final String KONTO_INHABER_TEXT = "kontoInhaberText";
    public static final String CONTACT_NAME = "contactName";
    public static final String CONTACT_TEL = "contactTel";
    public static final String CONTACT_MAIL = "contactMail";

    /**
     * Stays null until the loader delivers. onCreateOptionsMenu treats null as having no feedback
     * address, so the menu can be built before the data arrives.
     */
    private Map<String, Object> configValues;

    private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
            return new ConfigValuesLoader(ContactActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> arg0, Map<String, Object> data) {
            configValues = data;
            // Makes onCreateOptionsMenu run again, so the feedback item can appear now that
            // configValues may hold the address.
            invalidateOptionsMenu();
            // Uses the same id that onCreate registers with DataManager, so this finished loader
            // is torn down and does not deliver again.
            ContactActivity.this.getSupportLoaderManager().destroyLoader(9876538);
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> arg0) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // The key 9876538L is the loader id and must match the id passed to destroyLoader in
        // onLoadFinished.
        final LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<LoaderManager.LoaderCallbacks>();
        loaders.put(9876538L, this.configValuesCallback);
        DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), this);

        // prevent screen shoot and multitasking preview
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // actionbar with back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setTitle(R.string.wizard_contact_title);
        }

        TextView foundationNameTv = findViewById(R.id.foundation_name);
        TextView bankTv = findViewById(R.id.wizard_bank);
        TextView ibanTv = findViewById(R.id.wizard_iban);
        TextView kontoInhaberTv = findViewById(R.id.wizard_kontoinhaber);
        TextView contactNameTv = findViewById(R.id.contact_name);
        TextView contactTelTv = findViewById(R.id.contact_tel);
        TextView contactMailTv = findViewById(R.id.contact_email);

        // Each field is set explicitly, including to an empty string when its extra is missing, so
        // the view shows nothing rather than whatever text the layout defines.
        if (getIntent().getStringExtra(FOUNDATION_NAME) != null) {
            foundationNameTv.setText(getIntent().getStringExtra(FOUNDATION_NAME));
        } else {
            foundationNameTv.setText("");
        }

        if (getIntent().getStringExtra(BANK_TEXT) != null) {
            bankTv.setText(getIntent().getStringExtra(BANK_TEXT));
        } else {
            bankTv.setText("");
        }

        if (getIntent().getStringExtra(IBAN_TEXT) != null) {
            ibanTv.setText(getIntent().getStringExtra(IBAN_TEXT));
        } else {
            ibanTv.setText("");
        }

        if (getIntent().getStringExtra(KONTO_INHABER_TEXT) != null) {
            kontoInhaberTv.setText(getIntent().getStringExtra(KONTO_INHABER_TEXT));
        } else {
            kontoInhaberTv.setText("");
        }

        if (getIntent().getStringExtra(CONTACT_NAME) != null) {
            contactNameTv.setText(getIntent().getStringExtra(CONTACT_NAME));
        } else {
            contactNameTv.setText("");
        }

        if (getIntent().getStringExtra(CONTACT_TEL) != null) {
            contactTelTv.setText(getIntent().getStringExtra(CONTACT_TEL));
        } else {
            contactTelTv.setText("");
        }

        if (getIntent().getStringExtra(CONTACT_MAIL) != null) {
            contactMailTv.setText(getIntent().getStringExtra(CONTACT_MAIL));
        } else {
            contactMailTv.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not only on first creation, so returning from the mail app logs
        // the event again.
        AnalyticsLogger.logEvent(AnalyticsEvent.ContactDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_menu, menu);

        MenuItem feedbackItem = menu.findItem(R.id.menu_feedback);
        // The item is visible only once config has loaded and holds the address key. That is why
        // configValues is non-null when the feedback branch below reads it.
        feedbackItem.setVisible(configValues != null && configValues.containsKey("app.feedback.address"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar up arrow behaves exactly like the back button.
            super.onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_feedback) {
            // Formats the date as two-digit day, two-digit month and four-digit year, separated by
            // dots, in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) this.configValues.get("app.feedback.address")});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));

            // The body is built as HTML, using br tags for line breaks and b tags for bold labels,
            // and is sent in two forms below.
            String extraText = "Rückmeldung zur Applikation:<br/><br/>Hintergrundinformationen:<br/>";
            try {
                // If the package info cannot be found, the version line is skipped and the rest of
                // the body is still sent.
                extraText += "<b>AppVersion:</b> v" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "<br/>";
            } catch (PackageManager.NameNotFoundException e) {
            }
            extraText += "<b>Model Name:</b> " + Build.MODEL + "<br/>";
            extraText += "<b>Device:</b> " + Build.DEVICE + "<br/>";
            extraText += "<b>Brand:</b> " + Build.BRAND + "<br/>";
            extraText += "<b>Product:</b> " + Build.PRODUCT + "<br/>";
            extraText += "<b>Version SDK:</b> " + Build.VERSION.SDK_INT + "<br/>";
            extraText += "<b>Version Codename:</b> " + Build.VERSION.CODENAME + "<br/>";
            extraText += "<b>Datum/Zeit:</b> " + sdf.format(new Date()) + "<br/>";
            // The plan id and name lines are added only when a plan is currently selected.
            if (DataManager.getInstance().getSelectedPlan() != null) {
                extraText += "<b>POID:</b> " + DataManager.getInstance().getSelectedPlan().getOid() + "<br/>";
                extraText += "<b>Plan:</b> " + DataManager.getInstance().getSelectedPlan().getName() + "<br/>";
            }
            // The rendered Spanned form goes into EXTRA_TEXT and the raw HTML into
            // EXTRA_HTML_TEXT, so mail apps reading either extra get the formatted body.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText));
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, extraText);
            // The intent starts only if some activity handles mailto. Otherwise nothing happens
            // and FeedbackDisplay is not logged, though the click still counts as handled.
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
                AnalyticsLogger.logEvent(AnalyticsEvent.FeedbackDisplay);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
