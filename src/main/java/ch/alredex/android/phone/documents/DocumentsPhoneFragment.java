/*
 * Lists the user's documents in an expandable list and opens the one the user taps. reloadData
 * asks DataManager to run a documents loader. Its callback fills or refreshes the adapter, updates
 * the badge on MainActivity and swaps the progress bar for the list or the error view. A tap
 * derives a file extension and picks a route: non-PDF files with a path go to an external viewer
 * through an ACTION_VIEW intent, and generated personal documents go to GeneratedDocumentActivity.
 * The rest go to DocumentActivity with their read state. Before leaving for DocumentActivity or
 * the external viewer, the tapped document is flagged read locally so the list and the badge
 * update at once.
 */
package ch.alredex.android.phone.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.DocumentsLoader;
import ch.alredex.android.loader.SetDocumentAsReadLoader;
import ch.alredex.android.tablet.documents.DocumentsAdapter;

/**
 * The adapter class is shared with the tablet package. Group 0 holds personal documents and every
 * other group holds general ones.
 */
public class DocumentsPhoneFragment extends Fragment {

    private ExpandableListView expandableListView;
    private ProgressBar progressBar;
    private LinearLayout errorView;
    private TextView errorLabel;
    /**
     * The last tapped document. It is set in the child click listener and read there straight
     * away.
     */
    private Document choosedDocument;
    /**
     * Id used by setDocAsReadCallback. It must be set before that loader is requested.
     */
    private String docuIntlId;
    private DocumentsAdapter adapter;
    /**
     * Same result object that was handed to the adapter. The badge count is read from it.
     */
    private Documents documents;

    /**
     * Callback for loader id 3462452, started by reloadData.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Documents>> documentsCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Documents>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Documents>> onCreateLoader(int id, Bundle args) {
            return new DocumentsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Documents>> loader, AsyncTaskLoaderResult<Documents> data) {
            // A null result means the load failed, and the exception is passed to ErrorHandler.
            if (data.getResult() != null) {
                documents = data.getResult();
                // On a reload the existing adapter is reused and its selection cleared. The first
                // load, or one with no adapter attached to the list yet, builds a new adapter, but
                // only while the fragment still has an activity.
                if (adapter != null && expandableListView.getAdapter() != null) {
                    adapter.setSelectedDocument(null);
                    adapter.setDocuments(data.getResult());
                    adapter.notifyDataSetChanged();
                } else {
                    if (getActivity() != null) {
                        adapter = new DocumentsAdapter(getActivity(), data.getResult());
                        expandableListView.setAdapter(adapter);
                    }
                }
                // Pushes the new unread count to MainActivity's documents badge. This assumes the
                // host activity is a MainActivity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setDocBadgeCount(documents.getUnreadCount());
                }
                progressBar.setVisibility(View.GONE);
                expandableListView.setVisibility(View.VISIBLE);
            } else {
                // On failure the error view is shown, in place of the progress bar, only when the
                // handler reports the exception resolved.
                boolean resolved = ErrorHandler.handleException(getActivity(), data.getException());
                if (resolved) {
                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
                }
            }
            // Destroys id 3462452 so the next reloadData runs a fresh load rather than getting
            // this finished result again.
            getActivity().getSupportLoaderManager().destroyLoader(3462452);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Documents>> loader) {

        }
    };

    /**
     * Marks docuIntlId as read for files that open in an external viewer, with loader id 4336346.
     * Its result is ignored.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>> setDocAsReadCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<Boolean>> onCreateLoader(int id, Bundle args) {
            return new SetDocumentAsReadLoader(getActivity(), docuIntlId);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<Boolean>> loader, AsyncTaskLoaderResult<Boolean> data) {

        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<Boolean>> loader) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_documents_phone, container, false);
        expandableListView = v.findViewById(R.id.document_listview);
        progressBar = v.findViewById(R.id.document_list_loader);
        errorView = v.findViewById(R.id.document_error_view);
        errorLabel = v.findViewById(R.id.document_error_label);
        Button reloadBtn = v.findViewById(R.id.document_try_again);
        // Loading starts before the listeners are attached. The list stays hidden behind the
        // progress bar until the callback runs.
        reloadData();
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;//consume group clicks so groups cannot be collapsed
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // adapter is only set once a load has succeeded. Children exist only then, so
                // clicks have an adapter to read from.
                choosedDocument = adapter.getChild(groupPosition, childPosition);
                docuIntlId = choosedDocument.getDocuIntlId();
                String extension;
                // The extension is the text after the last dot, and the filename takes priority
                // over the path. For "Report.PDF", lastIndexOf gives 6 and substring(7) gives
                // "PDF". A name with no dot gives -1, so the whole name becomes the extension.
                if (choosedDocument.getFilename() != null) {
                    int index = choosedDocument.getFilename().lastIndexOf(".");
                    extension = choosedDocument.getFilename().substring(index + 1, choosedDocument.getFilename().length());
                } else if (choosedDocument.getFilePath() != null) {
                    int index = choosedDocument.getFilePath().lastIndexOf(".");
                    extension = choosedDocument.getFilePath().substring(index + 1, choosedDocument.getFilePath().length());
                } else {
                    // With neither a name nor a path, the document is treated as a PDF.
                    extension = "pdf";
                }

                // The comparison ignores case, so "PDF" takes the PDF route.
                if (!extension.toLowerCase().equals("pdf") && choosedDocument.getFilePath() != null) {
                    //non-pdf files with a path are handed to an external viewer; an archive
                    //document has no path and opens below like a pdf, by its own extension
                    LongSparseArray<LoaderManager.LoaderCallbacks> performArray = new LongSparseArray<>();
                    // The read flag is checked before setReadFlag(true) below, so the request goes
                    // out only for documents that were unread.
                    boolean readFlag = choosedDocument.isReadFlag();
                    if (!readFlag) {
                        performArray.append(4336346, setDocAsReadCallback);
                        DataManager.getInstance().clearDocuments();
                    }
                    // The array may be empty when the document was already read.
                    DataManager.getInstance().performRequest(performArray, getActivity().getSupportLoaderManager(), getActivity());
                    // Flags the document read locally and redraws the list, so the row and the
                    // badge change without a reload.
                    choosedDocument.setReadFlag(true);
                    adapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).setDocBadgeCount(documents.getUnreadCount());
                    // Uri.parse takes the path as-is; if no installed app handles this VIEW
                    // intent, the document is not opened.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(choosedDocument.getFilePath()));
                    try {
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    //open in pdf viewer
                    Intent intent = new Intent(getActivity(), DocumentActivity.class);
                    // Group position 0 is the personal group. Any other group is opened as a
                    // general document by file path.
                    if (groupPosition == 0) {
                        //personal docs, can be generated doc or eloUrl
                        AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsPersonalDocumentDisplay);
                        // A non-empty URL marks a generated document, which
                        // GeneratedDocumentActivity shows instead of DocumentActivity.
                        if (choosedDocument.getUrl() != null && !choosedDocument.getUrl().isEmpty()) {
                            //generated document
                            Intent generatedDocument = new Intent(getActivity(), GeneratedDocumentActivity.class);
                            generatedDocument.putExtra("name", choosedDocument.getName());
                            generatedDocument.putExtra("generatedDocumentURL", choosedDocument.getUrl());
                            if (choosedDocument.getCreationDate() != null) {
                                // The date travels as epoch milliseconds and is only added when
                                // present. The receiver treats a missing value as no date.
                                generatedDocument.putExtra("creationDate", choosedDocument.getCreationDate().getTime());
                            }
                            generatedDocument.putExtra("filterType", choosedDocument.getFilterTypeEnum());
                            startActivity(generatedDocument);
                            //leave here so the generated document is not marked as read
                            return false;
                        } else {
                            //eloUrl document
                            intent.putExtra(DocumentActivity.ELO_DOCUMENT, true);
                            intent.putExtra(DocumentActivity.CHOOSED_ID, choosedDocument.getDocuIdStr());
                            // The document's own extension is preferred. The one derived from the
                            // filename or path is the fallback.
                            if (choosedDocument.getExtension() != null) {
                                intent.putExtra(DocumentActivity.EXTENSION, choosedDocument.getExtension());
                            } else {
                                intent.putExtra(DocumentActivity.EXTENSION, extension);
                            }
                        }
                    } else {
                        AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsGeneralDocumentDisplay);
                        intent.putExtra(DocumentActivity.GENERAL_DOCUMENT, true);
                        intent.putExtra(DocumentActivity.FILEPATH, choosedDocument.getFilePath());
                    }
                    intent.putExtra(DocumentActivity.TITLE, choosedDocument.getName());
                    intent.putExtra(DocumentActivity.DOCU_INT_ID, choosedDocument.getDocuIntlId());
                    // Passes the flag before it is overwritten on the next line. DocumentActivity
                    // uses this value to decide whether to request mark-as-read.
                    intent.putExtra(DocumentActivity.READ_FLAG, choosedDocument.isReadFlag());
                    // The read state is updated locally here, while the request itself is left to
                    // DocumentActivity.
                    choosedDocument.setReadFlag(true);
                    adapter.notifyDataSetChanged();
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).setDocBadgeCount(documents.getUnreadCount());
                    }
                    startActivity(intent);
                }
                // Returning false leaves the click unconsumed in every path.
                return false;
            }
        });
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        return v;
    }

    /**
     * Public, so it can be called from outside as well as from the retry button.
     */
    public void reloadData() {
        // The isAdded check skips the work while the fragment is detached, when getActivity()
        // would be null.
        if (isAdded()) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
            progressBar.animate();
            LongSparseArray<LoaderManager.LoaderCallbacks> performArray = new LongSparseArray<>();
            // The same id is destroyed in documentsCallback, so each call starts a new load.
            performArray.put(3462452, documentsCallback);
            DataManager.getInstance().performRequest(performArray, getActivity().getSupportLoaderManager(), getActivity());
        }
    }

}
