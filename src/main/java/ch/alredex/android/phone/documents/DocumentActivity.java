/*
 * Shows one document as a PDF inside the app and lets the user share it. onCreate reads intent
 * extras and fills a LongSparseArray that maps loader ids to callbacks. It holds at most one of
 * the two file loaders, one for archive documents by id and extension and one for general
 * documents by path, plus a mark-as-read loader when the caller says the document is unread. The
 * array goes to DataManager.performRequest. The file callbacks then switch the screen from
 * progress to PDF or to the no-data view. They store the file in currentFile and rebuild the menu,
 * so Share appears only once a file exists.
 */
package ch.alredex.android.phone.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.EloDocumentLoader;
import ch.alredex.android.loader.GeneralDocumentLoader;
import ch.alredex.android.loader.SetDocumentAsReadLoader;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * The window is marked secure, and every outcome of a file loader hides the progress bar.
 */
public class DocumentActivity extends AppCompatActivity {

    /**
     * Intent extra keys. DocumentsPhoneFragment fills them when it opens a document, and onCreate
     * reads them back.
     */
    public static final String EXTENSION = "extension";
    public static final String CHOOSED_ID = "choosedId";
    public static final String ELO_DOCUMENT = "eloDocument";
    public static final String GENERAL_DOCUMENT = "generalDocument";
    public static final String FILEPATH = "filePath";
    public static final String READ_FLAG = "readFlag";
    public static final String DOCU_INT_ID = "docuIntlId";
    public static final String TITLE = "title";
    private PDFView pdfView;
    private ProgressBar documentProgressBar;
    private LinearLayout noDataLayout;
    /**
     * Id sent to SetDocumentAsReadLoader. It is taken from the intent before the loaders are
     * requested.
     */
    private String docuIntlId;
    /**
     * Stays null until a file loader returns a file that exists on disk. It drives both Share's
     * visibility and the file that Share hands out.
     */
    private File currentFile;
    private String extension;
    private String choosedId;
    private String filePath;
    /**
     * Callback for loader id 735634, the archive-document path.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> eloDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, Bundle args) {
            // extension and choosedId are fields rather than loader args, so onCreate must assign
            // them before performRequest runs.
            return new EloDocumentLoader(DocumentActivity.this, extension, choosedId);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            // There are three outcomes: an existing file is displayed, while a missing file and a
            // null result both end on the no-data view.
            if (data.getResult() != null) {
                if (data.getResult().exists()) {
                    currentFile = data.getResult();
                    // Rebuilds the options menu so onCreateOptionsMenu sees the non-null
                    // currentFile and shows Share.
                    invalidateOptionsMenu();
                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    // Opens on the first page with vertical swiping and with annotations drawn.
                    pdfView.fromFile(data.getResult())
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableAnnotationRendering(true)
                            .load();
                } else {
                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else {
                documentProgressBar.setVisibility(View.GONE);
                pdfView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
            // Destroys the same id registered in onCreate, so a later request for 735634 builds a
            // new loader instead of reusing this finished one.
            getSupportLoaderManager().destroyLoader(735634);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };

    /**
     * Callback for loader id 568345, the general-document path. It reads filePath and otherwise
     * mirrors the archive callback.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> generalDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, Bundle args) {
            return new GeneralDocumentLoader(DocumentActivity.this, filePath);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            if (data.getResult() != null) {
                if (data.getResult() != null && data.getResult().exists()) {
                    currentFile = data.getResult();
                    invalidateOptionsMenu();
                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    pdfView.fromFile(data.getResult())
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableAnnotationRendering(true)
                            .load();
                } else {
                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else {
                documentProgressBar.setVisibility(View.GONE);
                pdfView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
            // Releases id 568345 for the same reason as the archive callback.
            getSupportLoaderManager().destroyLoader(568345);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };

    /**
     * Marks docuIntlId as read on the server side of the loader. Its result is not used.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>> setDocAsReadCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Boolean>> onCreateLoader(int id, Bundle args) {
            return new SetDocumentAsReadLoader(DocumentActivity.this, docuIntlId);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Boolean>> loader, AsyncTaskLoaderResult<Boolean> data) {

        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Boolean>> loader) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        // FLAG_SECURE keeps the document out of screenshots and hides its content in the
        // recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE));
        }
        pdfView = findViewById(R.id.document_pdfview);
        documentProgressBar = findViewById(R.id.document_loader);
        noDataLayout = findViewById(R.id.document_no_data_layout);
        documentProgressBar.animate();
        // Keys are loader ids. Each callback's onLoadFinished destroys its loader under the same
        // key.
        LongSparseArray<LoaderManager.LoaderCallbacks> performArray = new LongSparseArray<>();
        docuIntlId = getIntent().getStringExtra(DOCU_INT_ID);
        // A missing extra counts as unread, so the mark-as-read loader is added.
        boolean readFlag = getIntent().getBooleanExtra(READ_FLAG, false);
        if (!readFlag) {
            performArray.append(234325, setDocAsReadCallback);
            DataManager.getInstance().clearDocuments();
        }
        // The archive flag is checked first and wins if both flags are set. If neither is set, no
        // file loader is registered and nothing here hides the progress bar.
        if (getIntent().getBooleanExtra(ELO_DOCUMENT, false)) {
            extension = getIntent().getStringExtra(EXTENSION);
            choosedId = getIntent().getStringExtra(CHOOSED_ID);
            performArray.put(735634, eloDocumentCallback);
        } else if (getIntent().getBooleanExtra(GENERAL_DOCUMENT, false)) {
            filePath = getIntent().getStringExtra(FILEPATH);
            performArray.put(568345, generalDocumentCallback);
        }
        // One call starts every collected loader. The array may hold only the read loader, or
        // nothing at all.
        DataManager.getInstance().performRequest(performArray, getSupportLoaderManager(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document_menu, menu);
        // Share is hidden until a file loader has set currentFile. invalidateOptionsMenu brings
        // execution back here once it is set.
        boolean filePresent = currentFile != null;
        menu.findItem(R.id.menu_share).setVisible(filePresent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button.
            super.onBackPressed();
        } else if (item.getItemId() == R.id.menu_share) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                // The authority must match a FileProvider declared for the app. getUriForFile
                // throws IllegalArgumentException for a file outside that provider's configured
                // paths.
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", currentFile);
                share.putExtra(Intent.EXTRA_STREAM, fileURI);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.einkaufsrechner_please_choose)));
                AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsShare);
            } catch (ActivityNotFoundException e) {
            }
        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

}
