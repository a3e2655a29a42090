/*
 * Shows a PDF file in a dialog styled with FullscreenDialog, with a single close button. The
 * factory sets the file and the title, then shows the dialog. Neither value is written to a
 * bundle, so a fragment recreated by the system has both as null.
 */
package ch.alredex.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PDFViewDialogFragment extends DialogFragment {

    private String title;
    private File pdfFile;

    public static void showPDFViewDialogFragment(File pdfFile, String title, String tag, FragmentManager fragmentManager) {
        PDFViewDialogFragment alert = new PDFViewDialogFragment();
        alert.setPdfFile(pdfFile);
        alert.setTitle(title);
        alert.show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullscreenDialog);
        builder.setTitle(title);

        PDFView pdfView = new PDFView(getContext(),null);
        // Opens at the first page, scrolls vertically by swipe and draws the document's
        // annotations.
        pdfView.fromFile(pdfFile).defaultPage(0).enableSwipe(true).swipeHorizontal(false).enableAnnotationRendering(true).load();
        // Fills the dialog's width; its height follows the content.
        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(pdfView);
        // The only button closes the dialog and reports nothing to the caller.
        builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        return builder.create();
    }

    private void setPdfFile(File pdfFile) { this.pdfFile = pdfFile; }

    private void setTitle(String title) {
        this.title = title;
    }

}
