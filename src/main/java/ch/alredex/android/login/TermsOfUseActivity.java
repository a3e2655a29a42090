/*
 * Shows a PDF terms-of-use document on a screen that blocks screenshots and, when asked, lets the
 * user accept or decline it, returning the outcome to the caller. onCreate reads the intent
 * extras, sets up the action bar and buttons, then calls loadDocument, which fetches the file
 * either through DataManager's terms-of-use request or through a loader built from the server
 * address plus the relative URL. Both paths end in showFile or showError, which switch between the
 * pdf, progress and error layouts. showFile also stores currentFile so the menu can offer a share
 * action that hands the file to other apps through a FileProvider URI.
 */
package ch.alredex.android.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.GeneralDocumentLoader;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;

public class TermsOfUseActivity extends AppCompatActivity {
    public static final String TITLE = "title";
    public static final String DOCUMENT_URL = "relativeDocumentUrl";
    public static final String TERMS_OF_USE_ID = "termsOfUseId";
    public static final String IS_DISPLAY_BUTTONS = "isDisplayButtons";
    public static final String IS_PUBLIC_URL = "isPublicUrl";

    /**
     * Empty defaults keep these non-null when the extras are absent, so getDocumentUrl then yields
     * only the server address and accept returns an empty id.
     */
    private String relativeDocumentUrl = "";
    private String termsOfUseId = "";
    private boolean displayButtons = false;
    /**
     * Chooses both the loading path in loadDocument and whether the action bar offers Up
     * navigation.
     */
    private boolean isPublicUrl = true;

    private PDFView pdfView;
    private LinearLayout bottomButtonLayout;
    private LinearLayout pdfLayout;
    private LinearLayout progressLayout;
    private TextView errorTextView;
    private Button declineButton;
    private Button acceptButton;
    /**
     * Null until showFile runs; onCreateOptionsMenu hides the share item while it is null, and the
     * share action reads it.
     */
    private File currentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are copied only when present, so a missing extra leaves the empty-string default
        // rather than null.
        if (getIntent().getStringExtra(DOCUMENT_URL) != null) {
            relativeDocumentUrl = getIntent().getStringExtra(DOCUMENT_URL);
        }
        if (getIntent().getStringExtra(TERMS_OF_USE_ID) != null) {
            termsOfUseId = getIntent().getStringExtra(TERMS_OF_USE_ID);
        }
        displayButtons = getIntent().getBooleanExtra(IS_DISPLAY_BUTTONS, false);
        isPublicUrl = getIntent().getBooleanExtra(IS_PUBLIC_URL, true);
        setContentView(R.layout.activity_termsofuse);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (getSupportActionBar() != null) {
            // For non-public documents the action bar shows no Up arrow, so the bar does not offer
            // the android.R.id.home path.
            if (!isPublicUrl) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            } else {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }
            getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE));
        }

        pdfView = findViewById(R.id.pdfview);
        bottomButtonLayout = findViewById(R.id.bottom_button_layout);

        pdfLayout = findViewById(R.id.termsofuse_pdf_layout);
        progressLayout = findViewById(R.id.termsofuse_progress);
        errorTextView = findViewById(R.id.termsofuse_error);

        // Without buttons the button fields stay null and are never touched. With them, decline
        // returns RESULT_CANCELED and accept returns RESULT_OK carrying termsOfUseId, so the
        // caller knows which terms were accepted.
        if (!displayButtons) {
            bottomButtonLayout.setVisibility(View.GONE);
        } else {
            declineButton = findViewById(R.id.decline_button);
            acceptButton = findViewById(R.id.accept_button);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(TERMS_OF_USE_ID, termsOfUseId);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
        // Runs last because its callbacks touch the views looked up above.
        loadDocument();
    }

    private void loadDocument() {
        if (isPublicUrl) {
            // Public case: DataManager hands back a File, or null, which this activity treats as
            // failure and answers with the error text.
            DataManager.getInstance().getTermsOfUse(new RequestCallback() {
                @Override
                public void requestFinished(File result) {
                    if (result != null) {
                        showFile(result);
                    } else {
                        showError();
                    }
                }
            });
        } else {
            // Non-public case: a map from loader id to callbacks goes to
            // DataManager.performRequest with this activity's loader manager, and
            // generalDocumentCallback then creates the loader and handles its result.
            LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<>();
            loaders.put(53727541, generalDocumentCallback);
            DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), this);
        }
    }

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> generalDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, Bundle args) {
            // The loader fetches from getDocumentUrl, so the relative URL from the intent decides
            // which document is downloaded.
            return new GeneralDocumentLoader(TermsOfUseActivity.this, getDocumentUrl());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            // A null result is treated as a failed download and shows the error view instead of
            // the PDF.
            if (data.getResult() != null) {
                showFile(data.getResult());
            } else {
                showError();
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.document_menu, menu);
        // Re-run after invalidateOptionsMenu in showFile, so the share item appears only once a
        // file has been displayed.
        menu.findItem(R.id.menu_share).setVisible(currentFile != null);
        return true;
    }

    private void showError() {
        pdfLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void showFile(File file) {
        // Pages scroll vertically and annotations are drawn. After the first render, fitToWidth
        // scales the page to the view width.
        pdfView.fromFile(file)
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        pdfView.fitToWidth();
                    }
                })
                .load();
        currentFile = file;
        // currentFile is set before the menu is invalidated, so the rebuilt menu sees a non-null
        // file and shows the share item.
        invalidateOptionsMenu();
        pdfLayout.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    private String getDocumentUrl() {
        // Plain concatenation with no separator added: server address S and relative URL r give S
        // followed directly by r.
        return getApplicationContext().getString(R.string.serverAddress) + relativeDocumentUrl;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves through the back behaviour without calling setResult, so the caller receives
            // the activity default, RESULT_CANCELED.
            super.onBackPressed();
        } else if (item.getItemId() == R.id.menu_share) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                // FileProvider turns the local file into a content URI under this authority.
                // FLAG_GRANT_READ_URI_PERMISSION then lets the app chosen in the chooser read it.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", currentFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.einkaufsrechner_please_choose)));
            } catch (ActivityNotFoundException e) {
            }
        }
        // Every item, handled or not, is still passed on to the superclass, whose return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

    /**
     * DataManager.getTermsOfUse uses this to deliver the downloaded file; loadDocument treats null
     * as failure.
     */
    public interface RequestCallback {
        void requestFinished(File result);
    }
}
