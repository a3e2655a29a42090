/*
 * Hosts GeneratedDocumentFragment and adds a Share menu for the file that fragment reports. When
 * the fragment attaches, the activity hands it the name, URL, filter type and optional creation
 * date from the launching intent, and registers itself as the change callback. Each time the
 * fragment reports a file through onDocumentDateChanged, the activity stores it and rebuilds the
 * menu, so Share becomes visible. The window is marked secure.
 */
package ch.alredex.android.phone.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import ch.alredex.android.R;
import ch.alredex.android.data.DocumentFilterType;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;

import java.io.File;
import java.util.Date;

/**
 * The extra keys are plain strings and must match those written by DocumentsPhoneFragment.
 */
public class GeneratedDocumentActivity extends AppCompatActivity implements GeneratedDocumentFragment.DocumentChangedCallback {

    private GeneratedDocumentFragment generatedDocumentFragment;
    /**
     * Null until the fragment first reports a file. Share stays hidden while it is null.
     */
    private File currentFile;

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Any fragment can attach, but only a GeneratedDocumentFragment is configured.
        if (fragment instanceof GeneratedDocumentFragment) {
            generatedDocumentFragment = (GeneratedDocumentFragment) fragment;
            generatedDocumentFragment.setDocumentName(getIntent().getStringExtra("name"));
            generatedDocumentFragment.setGeneratedDocumentURL(getIntent().getStringExtra("generatedDocumentURL"));
            generatedDocumentFragment.setFilterType((DocumentFilterType) getIntent().getSerializableExtra("filterType"));
            // -1 stands for no date, because the sender adds creationDate only when the document
            // has one.
            if (getIntent().getLongExtra("creationDate", -1) != -1) {
                Date currentDate = new Date(getIntent().getLongExtra("creationDate", -1));
                generatedDocumentFragment.setCurrentDate(currentDate);
            } else {
                generatedDocumentFragment.setCurrentDate(null);
            }
            // Registered last, after the fragment already has everything the intent provides.
            generatedDocumentFragment.setDocumentChangedCallback(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generated_document);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generated_document_menu, menu);
        // Share shows only after onDocumentDateChanged has supplied a file.
        boolean filePresent = currentFile != null;
        menu.findItem(R.id.menu_share).setVisible(filePresent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if (item.getItemId() == R.id.menu_share) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                // Same FileProvider authority as DocumentActivity. getUriForFile throws
                // IllegalArgumentException for a file outside the provider's paths.
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", currentFile);
                share.putExtra(Intent.EXTRA_STREAM, fileURI);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.einkaufsrechner_please_choose)));
                AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsShare);
            } catch (ActivityNotFoundException e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the fragment with the file it now shows. invalidateOptionsMenu re-runs
     * onCreateOptionsMenu so Share reflects it.
     */
    @Override
    public void onDocumentDateChanged(File file) {
        currentFile = file;
        invalidateOptionsMenu();
    }
}
