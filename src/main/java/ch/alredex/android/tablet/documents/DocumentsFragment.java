/*
 * Shows a two-pane documents screen: an expandable list of the user's documents and a detail area
 * that shows the picked document. reloadData starts the list load, and documentsCallback fills or
 * refreshes the DocumentsAdapter. A child click picks one of three ways to show a document: hand a
 * non-PDF file path to an external app, show a URL-based document in the embedded
 * GeneratedDocumentFragment, or download a file through eloDocumentCallback or
 * generalDocumentCallback and render it in the PDFView. Loaded files and files delivered by the
 * child fragment are kept in currentFile, which drives the share menu item. Loader requests go
 * through DataManager under fixed IDs, and each callback destroys its own ID once it has handled a
 * result.
 */
package ch.alredex.android.tablet.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Document;
import ch.alredex.android.data.Documents;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.DocumentsLoader;
import ch.alredex.android.loader.EloDocumentLoader;
import ch.alredex.android.loader.GeneralDocumentLoader;
import ch.alredex.android.loader.SetDocumentAsReadLoader;
import ch.alredex.android.phone.documents.GeneratedDocumentFragment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class DocumentsFragment extends Fragment implements GeneratedDocumentFragment.DocumentChangedCallback {

    private PDFView pdfView;
    private ExpandableListView expandableListView;
    private DocumentsAdapter adapter;
    private ProgressBar progressBar;
    private ProgressBar documentProgressBar;
    private LinearLayout noDataLayout;
    private LinearLayout errorView;
    private TextView errorLabel;
    private View pdfDocumentLayout;

    /**
     * Set in onAttachFragment, not in onCreateView, so it is only non-null once the child has been
     * attached.
     */
    private GeneratedDocumentFragment generatedDocumentFragment;

    /**
     * The document picked last; the loader factories read it when they create their loaders, so
     * each request uses the pick that started it.
     */
    private Document choosedDocument;
    /**
     * Last loaded list, kept so both the list load and the read-flag result can update the unread
     * badge from it.
     */
    private Documents documents;

    /**
     * Copy of the picked document's internal ID, read by SetDocumentAsReadLoader when it is
     * created.
     */
    private String docuIntlId;

    /**
     * File the share action sends; null hides the share item in onCreateOptionsMenu.
     */
    private File currentFile;

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only the embedded document fragment is captured, and it gets this fragment as its
        // callback so onDocumentDateChanged receives the files it produces.
        if (childFragment instanceof GeneratedDocumentFragment) {
            generatedDocumentFragment = (GeneratedDocumentFragment) childFragment;
            generatedDocumentFragment.setDocumentChangedCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle savedInstanceState) {
        View v = i.inflate(R.layout.fragment_documents, vg, false);
        setHasOptionsMenu(true);

        pdfView = v.findViewById(R.id.document_pdfview);
        expandableListView = v.findViewById(R.id.document_listview);
        progressBar = v.findViewById(R.id.document_list_loader);
        documentProgressBar = v.findViewById(R.id.document_loader);
        noDataLayout = v.findViewById(R.id.document_no_data_layout);
        errorView = v.findViewById(R.id.document_error_view);
        errorLabel = v.findViewById(R.id.document_error_label);
        Button btnTryAgain = v.findViewById(R.id.document_try_again);
        pdfDocumentLayout = v.findViewById(R.id.pdf_document_layout);
        pdfDocumentLayout.setVisibility(View.VISIBLE);
        // Needs generatedDocumentFragment to be attached and to have a view by now, or this line
        // throws; the PDF pane starts visible and the embedded pane hidden.
        generatedDocumentFragment.getView().setVisibility(View.GONE);

        // The list is loaded each time the view is created.
        reloadData();

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes group clicks, so tapping a group header does not expand
                // or collapse it.
                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                choosedDocument = adapter.getChild(i, i1);
                // Read later by setDocAsReadCallback, so it has to be set before any request is
                // sent.
                docuIntlId = choosedDocument.getDocuIntlId();

                LongSparseArray<LoaderManager.LoaderCallbacks> requestList = new LongSparseArray<>();

                // Only unread documents get a read-flag request, so re-opening a read document
                // does not send one.
                if (!choosedDocument.isReadFlag()) {
                    // The read-flag request goes in first, and the download request below joins
                    // the same list, so both are sent by a single performRequest call.
                    requestList.append(436346, setDocAsReadCallback);
                    DataManager.getInstance().clearDocuments();
                }

                // Default when the document has neither a file name nor a path.
                String fileExtension = "pdf";

                if (choosedDocument.getFilename() != null) {
                    // Example: "report.docx" gives index 6 and the extension "docx"; a name
                    // without a dot gives index -1, so the whole name is taken as the extension.
                    int index = choosedDocument.getFilename().lastIndexOf(".");
                    fileExtension = choosedDocument.getFilename().substring((index + 1), choosedDocument.getFilename().length());
                } else if (choosedDocument.getFilePath() != null) {
                    int index = choosedDocument.getFilePath().lastIndexOf(".");
                    fileExtension = choosedDocument.getFilePath().substring((index + 1), choosedDocument.getFilePath().length());
                }

                // Non-PDF files with a path are handed to an external app by their path URI. The
                // read flag is set locally at once because no in-app viewer result will update it.
                // An archive document has no path and is downloaded below.
                if (!fileExtension.toLowerCase().equals("pdf") && choosedDocument.getFilePath() != null) {
                    choosedDocument.setReadFlag(true);
                    adapter.notifyDataSetChanged();
                    // Here the list holds at most the read-flag request, and it is empty when the
                    // document was already read.
                    DataManager.getInstance().performRequest(requestList, getActivity().getSupportLoaderManager(), getActivity());

                    // The stored path string is parsed as it is, so it must already be a URI an
                    // external app can open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(choosedDocument.getFilePath()));
                    // A file type that no installed app handles leaves the click without effect.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                } else {

                    // The file shown so far is no longer shared once another document is picked.
                    currentFile = null;
                    // Rebuilds the options menu so the share item disappears while the new
                    // document loads.
                    getActivity().invalidateOptionsMenu();
                    noDataLayout.setVisibility(View.GONE);
                    pdfView.setVisibility(View.GONE);
                    documentProgressBar.setVisibility(View.VISIBLE);
                    // The spinner in the detail area stays visible until one of the download
                    // callbacks or the embedded fragment finishes.
                    documentProgressBar.animate();

                    // Group position 0 is treated as the personal group; every other group goes
                    // down the general-document path.
                    if (i == 0) {
                        AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsPersonalDocumentDisplay);

                        // A personal document with a non-empty URL is shown by the embedded
                        // fragment, not downloaded here.
                        if ((choosedDocument.getUrl() != null) && !choosedDocument.getUrl().isEmpty()) {
                            pdfDocumentLayout.setVisibility(View.GONE);
                            // The two detail panes swap, so only one of them is visible at a time.
                            generatedDocumentFragment.getView().setVisibility(View.VISIBLE);

                            generatedDocumentFragment.setGeneratedDocumentURL(choosedDocument.getUrl());
                            generatedDocumentFragment.setDocumentName(choosedDocument.getName());
                            // The creation date is passed on when present; otherwise null is
                            // passed explicitly, so a date from the previous document does not
                            // carry over.
                            if (choosedDocument.getCreationDate() != null) {
                                generatedDocumentFragment.setCurrentDate(choosedDocument.getCreationDate());
                            } else {
                                generatedDocumentFragment.setCurrentDate(null);
                            }
                            generatedDocumentFragment.setFilterType(choosedDocument.getFilterTypeEnum());
                            // All setters are called before this reload, so the child loads with
                            // the new URL, name, date and filter type.
                            generatedDocumentFragment.reloadData();

                        } else {
                            pdfDocumentLayout.setVisibility(View.VISIBLE);
                            generatedDocumentFragment.getView().setVisibility(View.GONE);
                            // A personal document without a URL is downloaded by
                            // eloDocumentCallback under this ID, which that callback destroys when
                            // it finishes.
                            requestList.put(58767567, eloDocumentCallback);
                        }
                    } else {
                        AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsGeneralDocumentDisplay);
                        pdfDocumentLayout.setVisibility(View.VISIBLE);
                        generatedDocumentFragment.getView().setVisibility(View.GONE);
                        // General documents are fetched by their file path through
                        // generalDocumentCallback.
                        requestList.put(659678, generalDocumentCallback);
                    }

                    DataManager.getInstance().performRequest(requestList, getActivity().getSupportLoaderManager(), getActivity());

                    // Gives the adapter the current pick before it redraws the list.
                    adapter.setSelectedDocument(choosedDocument);
                    adapter.notifyDataSetChanged();
                }

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.document_menu, menu);

        // Share is offered only once a file has been loaded or delivered by the child fragment.
        // invalidateOptionsMenu is called after each load, and when a PDF is picked, to refresh
        // this.
        menu.findItem(R.id.menu_share).setVisible(currentFile != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_share) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("application/pdf");
                // The FileProvider authority is the package name plus a fixed suffix, and it must
                // match a provider the app declares for currentFile's location.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", currentFile));
                // Lets the receiving app read the content URI without broader storage access.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(i, getString(R.string.einkaufsrechner_please_choose)));

                AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsShare);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Handles the server-side read-flag request started from a child click.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>> setDocAsReadCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Boolean>> onCreateLoader(int id, Bundle args) {
            // Uses docuIntlId as it stands when the loader is created, that is, the document
            // clicked most recently.
            return new SetDocumentAsReadLoader(getActivity(), docuIntlId);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Boolean>> loader, AsyncTaskLoaderResult<Boolean> data) {

            // Only a true result marks the document read locally; a false one leaves the list as
            // it is.
            if (data.getResult()) {
                if ((adapter != null) && (choosedDocument != null)) {
                    // Marks the picked document read; the null checks cover a result that arrives
                    // before the adapter exists or after the pick was cleared.
                    DataManager.getInstance().clearDocuments();
                    choosedDocument.setReadFlag(true);
                    adapter.notifyDataSetChanged();
                }
            }

            if (getActivity() != null) {
                ((MainActivity) getActivity()).setDocBadgeCount(documents.getUnreadCount());
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Boolean>> loader) {

        }
    };

    /**
     * Handles the document list load started by reloadData.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Documents>> documentsCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Documents>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Documents>> onCreateLoader(int id, Bundle args) {
            return new DocumentsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Documents>> loader, AsyncTaskLoaderResult<Documents> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }

            if (data.getResult() != null) {
                documents = data.getResult();

                // An adapter already attached to the list is reused with the new data and its
                // selection cleared; otherwise a new adapter is created and attached.
                if ((adapter != null) && (expandableListView.getAdapter() != null)) {
                    adapter.setSelectedDocument(null);
                    adapter.setDocuments(data.getResult());
                    adapter.notifyDataSetChanged();
                } else {
                    if (getActivity() != null) {
                        adapter = new DocumentsAdapter(getActivity(), data.getResult());
                        expandableListView.setAdapter(adapter);
                    }
                }

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setDocBadgeCount(documents.getUnreadCount());
                }

                progressBar.setVisibility(View.GONE);
                // After a list load nothing is selected, so the detail area shows the empty
                // placeholder and hides the PDF view.
                noDataLayout.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                expandableListView.setVisibility(View.VISIBLE);

            } else if (ErrorHandler.handleException(getActivity(), data.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
            progressBar.setVisibility(View.GONE);

            // Frees the list loader ID after each result, so the next reloadData or retry tap
            // starts a fresh load under it.
            getActivity().getSupportLoaderManager().destroyLoader(5684567);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Documents>> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> eloDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, Bundle args) {
            // The document's own extension is sent to the loader, with "pdf" when it has none.
            String fileType = (choosedDocument.getExtension() != null) ? choosedDocument.getExtension() : "pdf";
            return new EloDocumentLoader(getActivity(), fileType, choosedDocument.getDocuIdStr());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            if (data.getResult() != null) {
                // A returned file that does not exist on disk shows the empty placeholder instead
                // of an error.
                if (data.getResult().exists()) {
                    // Only a file that exists becomes shareable, and the menu is rebuilt to show
                    // the share item.
                    currentFile = data.getResult();
                    getActivity().invalidateOptionsMenu();

                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    // Renders from the first page with vertical scrolling and annotations drawn.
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
                // A null result means the download failed; isAdded guards getString and the
                // fragment manager, which need an attached fragment.
                if (isAdded()) {
                    documentProgressBar.setVisibility(View.GONE);
                    pdfView.setVisibility(View.GONE);
                    // Unlike the missing-file case, all detail views are hidden and a dialog
                    // reports the error.
                    noDataLayout.setVisibility(View.GONE);
                    MessageAlertDialogFragment.showMessageFragment(
                            getString(R.string.error),
                            getString(R.string.document_error_downloading),
                            getString(R.string.ok),
                            "ERROR_DOWNLOADING_DOCUMENT_TAG",
                            getActivity().getSupportFragmentManager(),
                            true);
                }
            }
            // Frees this download ID so the next pick of this kind starts a new load.
            getActivity().getSupportLoaderManager().destroyLoader(58767567);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };


    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>> generalDocumentCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<File>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<File>> onCreateLoader(int id, Bundle args) {
            // Loads by the document's file path, which can be null when the document has only a
            // file name.
            return new GeneralDocumentLoader(getActivity(), choosedDocument.getFilePath());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<File>> loader, AsyncTaskLoaderResult<File> data) {
            // A result that arrives after the fragment left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            if (data.getResult() != null) {
                // The inner null check repeats the outer one; only whether the file exists matters
                // at this point.
                if ((data.getResult() != null) && data.getResult().exists()) {
                    currentFile = data.getResult();
                    getActivity().invalidateOptionsMenu();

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
                if (isAdded()) {
                    // Only the spinner is hidden, so the detail area keeps the state set at click
                    // time, with both the PDF view and the placeholder hidden.
                    documentProgressBar.setVisibility(View.GONE);
                    MessageAlertDialogFragment.showMessageFragment(
                            getString(R.string.error),
                            getString(R.string.document_error_downloading),
                            getString(R.string.ok),
                            "ERROR_DOWNLOADING_DOCUMENT_TAG",
                            getActivity().getSupportFragmentManager(),
                            true);
                }
            }
            // Frees the general-document loader ID for the next pick.
            getActivity().getSupportLoaderManager().destroyLoader(659678);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<File>> loader) {

        }
    };

    public void reloadData() {
        // Does nothing while the fragment is not attached, since the views and the activity's
        // loader manager are needed.
        if (isAdded()) {
            errorView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The list is hidden during the load and shown again by documentsCallback once data
            // arrives.
            expandableListView.setVisibility(View.GONE);
            progressBar.animate();

            LongSparseArray<LoaderManager.LoaderCallbacks> requestList = new LongSparseArray<>();
            requestList.put(5684567, documentsCallback);
            // Both the first load in onCreateView and each retry tap go through this single
            // request.
            DataManager.getInstance().performRequest(requestList, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

    @Override
    public void onDocumentDateChanged(File file) {
        // A document produced by the child fragment replaces the shared file.
        currentFile = file;
        // Rebuilds the menu so the share item matches the new file, even when the child delivers
        // null.
        getActivity().invalidateOptionsMenu();
    }
}
