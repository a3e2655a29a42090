/*
 * Asks the user for one piece of text in an alert dialog and passes it to a callback when the
 * positive button is pressed. The factory fills the private fields and shows the dialog at once.
 * onCreateDialog wraps an EditText with the given input type in a FrameLayout. It disables the
 * positive button when the dialog appears and attaches a TextWatcher that enables the button only
 * while the field is non-empty, so the callback never receives an empty string. The negative
 * button dismisses without calling back, and the fields are not saved to a bundle.
 */
package ch.alredex.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;

public class TextInputAlertDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private String positiveButtonTitle;
    private String negativeButtonTitle;
    /**
     * Flags from android.text.InputType, for example TYPE_CLASS_NUMBER, passed straight to the
     * EditText.
     */
    private int inputType;

    private TextInputCallback callback;

    public static void showTextInputFragment(String title,
                                             String message,
                                             String positiveButtonTitle,
                                             String negativeButtonTitle,
                                             int inputType,
                                             String tag,
                                             FragmentManager fragmentManager,
                                             TextInputCallback callback) {

        TextInputAlertDialogFragment alert = new TextInputAlertDialogFragment();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButtonTitle(positiveButtonTitle);
        alert.setNegativeButtonTitle(negativeButtonTitle);
        alert.setInputType(inputType);
        alert.setCallback(callback);
        alert.show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(lp);
        final EditText editText = new EditText(getContext());
        editText.setInputType(inputType);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same dimen is used as left and right margin; getDimension returns pixels as a float,
        // and the cast drops any fraction.
        lp2.setMargins((int) getActivity().getResources().getDimension(R.dimen.text_input_dialog_margin), 0, (int)getActivity().getResources().getDimension(R.dimen.text_input_dialog_margin), 0);
        editText.setLayoutParams(lp2);
        frameLayout.addView(editText);
        builder.setView(frameLayout);
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    // The text is read at click time, so it is whatever the field holds at that
                    // moment.
                    callback.onTextEntered(editText.getText().toString());
                }
                dismiss();
            }
        });
        builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });
        // The dialog is kept in a final local so the show listener and the text watcher can reach
        // its buttons.
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so disabling is done here
        // rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The field starts empty, so confirming is blocked until the user types something.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of zero counts as empty; "  " enables the button and is passed on
                // with its spaces.
                if(TextUtils.isEmpty(s)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        return dialog;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setPositiveButtonTitle(String positiveButtonTitle) {
        this.positiveButtonTitle = positiveButtonTitle;
    }

    private void setNegativeButtonTitle(String negativeButtonTitle) {
        this.negativeButtonTitle = negativeButtonTitle;
    }

    private void setCallback(TextInputCallback callback) {
        this.callback = callback;
    }

    private void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Called only from the positive button, with text that is never empty.
     */
    public interface TextInputCallback {
        void onTextEntered(String enteredText);
    }
}
