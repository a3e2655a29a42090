/*
 * Displays a generated PDF document for a chosen date and lets the user pick another date through
 * GeneratedDocumentChangeDateDialogFragment. The host configures the fragment through the setters
 * before its view is created. onCreateView restores a saved date, re-attaches this fragment to a
 * recreated date dialog and calls reloadData, which shows the progress layout and passes the
 * loader callbacks to DataManager. The loader reads the URL and currentDate when it is built, and
 * onLoadFinished swaps the progress layout for the PDF or the error text and then destroys the
 * loader. A date picked in the dialog sets currentDate and starts the same reload.
 */
package ch.alredex.android.phone.documents;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.DocumentFilterType;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.GeneratedDocumentLoader;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GeneratedDocumentFragment extends Fragment implements GeneratedDocumentChangeDateDialogFragment.GeneratedDocumentDateChangedCallback {

    public interface DocumentChangedCallback {
        void onDocumentDateChanged(File generatedDocument);
    }

    public static final String NAME = "name";
    public static final String GENERATED_DOCUMENT_URL = "generatedDocumentURL";
    public static final String CREATION_DATE = "creationDate";
    public static final String FILTER_TYPE = "filterType";

    /**
     * Display and save format for currentDate; it holds only the day, so the time of day is lost
     * across a save and restore.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private String documentName = "";
    private String generatedDocumentURL = "";
    /**
     * Null means no date: the loader gets null, and the date line and the change button are hidden
     * after loading.
     */
    private Date currentDate;
    private DocumentFilterType filterType = DocumentFilterType.NONE;
    /**
     * Last file handed to the PDF view and to documentChangedCallback.
     */
    private File currentFile;

    private DocumentChangedCallback documentChangedCallback;

    private PDFView pdfView;

    private LinearLayout pdfLayout;
    private LinearLayout progressLayout;

    private TextView errorTextView;
    private TextView generatedDocumentPer;

    private Button changeDate;

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> generatedDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @NonNull
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, @Nullable Bundle args) {
            // Captures generatedDocumentURL and currentDate as they are at the moment the loader
            // is built.
            return new GeneratedDocumentLoader(getContext(), generatedDocumentURL, currentDate);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            // A null result stands for a failed load and shows the error text instead of the PDF.
            if (data.getResult() != null) {
                currentFile = data.getResult();
                pdfView.fromFile(currentFile)
                        .defaultPage(0)
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableAnnotationRendering(true)
                        .load();
                pdfLayout.setVisibility(View.VISIBLE);
                errorTextView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                // The host is told on every successful load, not only after a date change.
                if ( documentChangedCallback != null) {
                    documentChangedCallback.onDocumentDateChanged(currentFile);
                }

                // change the string "per" dependent on the document date
                if ( currentDate != null) {
                // The per string takes the document name and the date in dd.MM.yyyy form as its
                // two format arguments.
                generatedDocumentPer.setText(String.format(Locale.getDefault(),
                        getString( R.string.generated_document_per),
                        documentName,
                        simpleDateFormat.format(currentDate)));
                    generatedDocumentPer.setVisibility(View.VISIBLE);
                    changeDate.setVisibility(View.VISIBLE);
                } else {
                    generatedDocumentPer.setVisibility(View.GONE);
                    changeDate.setVisibility(View.GONE);
                }
            } else {
                pdfLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                errorTextView.setVisibility(View.VISIBLE);
            }
            // Destroys the loader under the same id that reloadData registers, so a later request
            // builds a new one through onCreateLoader with the current URL and date.
            getActivity().getSupportLoaderManager().destroyLoader( 5676866);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generated_document, container, false);

        pdfView = view.findViewById(R.id.pdfview);
        pdfLayout = view.findViewById(R.id.generated_document_pdf_layout);
        progressLayout = view.findViewById(R.id.generated_document_per_progress);
        errorTextView = view.findViewById(R.id.generated_document_per_error);
        changeDate = view.findViewById(R.id.generated_document_change);
        generatedDocumentPer = view.findViewById(R.id.generated_document_per);

        // Restores the date written by onSaveInstanceState; a value that does not parse clears it.
        if (savedInstanceState != null && savedInstanceState.containsKey("DATE")) {
            try {
                currentDate = simpleDateFormat.parse(savedInstanceState.getString("DATE"));
            } catch (ParseException ignore) {
                currentDate = null;
            }
        }

        // A date dialog the system recreated has lost its callback: it reports to this fragment
        // again.
        Fragment dateDialog = getActivity().getSupportFragmentManager().findFragmentByTag("GENERATED_DOCUMENT_CHANGE_DATE_DIALOG");
        if (dateDialog instanceof GeneratedDocumentChangeDateDialogFragment) {
            ((GeneratedDocumentChangeDateDialogFragment) dateDialog).setCallback(this);
        }

        changeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this fragment as callback; after recreation the dialog gets it again in
                // onCreateView.
                GeneratedDocumentChangeDateDialogFragment.showGeneratedDocumentChangeDateDialogFragment(getActivity().getSupportFragmentManager(), GeneratedDocumentFragment.this, filterType);
            }
        });

        // Each new view starts a fresh document request.
        reloadData();

        return view;
    }

    /**
     * Public so the host can request the document again; it touches the views, so onCreateView
     * must have run first.
     */
    public void reloadData() {
        pdfLayout.setVisibility( View.GONE);
        errorTextView.setVisibility( View.GONE);
        progressLayout.setVisibility( View.VISIBLE);

        LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacksLongSparseArray = new LongSparseArray<>();
        // This key must match the id destroyed in onLoadFinished.
        loaderCallbacksLongSparseArray.put( 5676866L, generatedDocumentCallback);
        DataManager.getInstance().performRequest(loaderCallbacksLongSparseArray, getActivity().getSupportLoaderManager(), getActivity());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDate != null) {
            // Nothing is written when no date is set, and restoring then leaves currentDate
            // untouched.
            outState.putString("DATE", simpleDateFormat.format(currentDate));
        }

    }

    @Override
    public void onGeneratedDocumentDateChanged(String generatedDocumentDate) {
        // Reads the yyyy-MM-dd string built by the date dialog; input that does not parse leaves
        // currentDate unchanged and starts no reload.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            currentDate = simpleDateFormat.parse(generatedDocumentDate);
            reloadData();
        } catch (ParseException ignore) {

        }
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setGeneratedDocumentURL(String generatedDocumentURL) {
        this.generatedDocumentURL = generatedDocumentURL;
    }

    /**
     * Takes effect when the next loader is built; a date set after the view exists shows only
     * after reloadData.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public void setFilterType(DocumentFilterType filterType) {
        this.filterType = filterType;
    }

    public void setDocumentChangedCallback(DocumentChangedCallback documentChangedCallback) {
        this.documentChangedCallback = documentChangedCallback;
    }
}
